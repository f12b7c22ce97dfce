/*
 * Builds six reports from the loaded spell, school, reaction, gear-set, balance and validation
 * data, and writes each one both as a CSV file and as a markdown table under spell_atlas_export in
 * the server directory. The write method fills a list of string rows for each section, then passes
 * the same header and rows to csv and md, so each pair of files holds identical content. The spell
 * list is sorted once and reused by the school section for its per-school counts. The files method
 * lists the same six base names, in the same order that write produces them.
 */
package dev.zendera.spellatlas;

import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.SchoolType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.locale.Language;
import net.minecraft.server.MinecraftServer;

/**
 * Writes the pack's loaded data to {@code spell_atlas_export/} in the server
 * directory, plus a markdown copy next to each CSV. Reads only.
 */
public final class Export {

	private Export() {}

	/** Returns the directory written. */
	public static Path write(MinecraftServer server) throws java.io.IOException {
		Path dir = server.getServerDirectory().resolve("spell_atlas_export");
		Files.createDirectories(dir);
		Language lang = Language.getInstance();

		// spells
		List<AbstractSpell> spells = new ArrayList<>(AtlasSpells.all());
		// Sorting by the full resource id string keeps the row order stable from one export to the
		// next.
		spells.sort(Comparator.comparing(s -> s.getSpellResource().toString()));
		// The list is copied here so that its toString form, such as "[10, 50]", can go into the
		// markdown note.
		List<Integer> thr = new ArrayList<>(AtlasConfig.MASTERY_THRESHOLDS.get());
		List<String[]> rows = new ArrayList<>();
		for (AbstractSpell s : spells) {
			// Rarity and mana are read at the spell's minimum level. The cooldown is divided by 20
			// as an integer, which truncates, so 50 ticks becomes "2". The name falls back to the
			// raw component id when the language has no entry for it, and in that case the
			// translated column reads "no".
			rows.add(new String[]{
				s.getSpellResource().toString(),
				lang.getOrDefault(s.getComponentId(), s.getComponentId()),
				s.getSpellResource().getNamespace(),
				s.getSchoolType().getId().toString(),
				String.valueOf(s.getMinLevel()), String.valueOf(s.getMaxLevel()),
				AtlasSpells.rarity(s, s.getMinLevel()).name().toLowerCase(Locale.ROOT),
				s.getCastType().name().toLowerCase(Locale.ROOT),
				String.valueOf(s.getManaCost(s.getMinLevel())),
				String.valueOf(s.getSpellCooldown() / 20),
				lang.has(s.getComponentId()) ? "yes" : "no",
			});
		}
		String[] head = {"id", "name", "mod", "school", "min level", "max level",
			"rarity", "cast", "mana", "cooldown s", "translated"};
		csv(dir.resolve("spells.csv"), head, rows);
		md(dir.resolve("spells.md"), "Spells (" + rows.size() + ")",
			"Mastery ranks at " + thr + " casts for every spell.", head, rows);

		// schools
		rows = new ArrayList<>();
		// Every registered school gets a row, including a school with no spells, which shows
		// counts of 0.
		for (SchoolType st : SchoolRegistry.REGISTRY) {
			String id = st.getId().toString();
			long spellCount = spells.stream().filter(s -> s.getSchoolType().getId().equals(st.getId())).count();
			// A reaction is counted when either side's list of alternative ids contains this
			// school. A reaction that names the school on both sides is still counted once.
			long reactions = Reactions.loadedAll().stream().filter(r -> r.first().contains(id) || r.second().contains(id)).count();
			long relations = SchoolRelations.loadedAll().stream().filter(r -> r.first().contains(id) || r.second().contains(id)).count();
			// A gear set is counted only when one of its bonuses names this exact school id. A
			// bonus with a blank school, which the sets section prints as "all", does not count
			// toward any school.
			long gearSets = SetBonuses.loadedAll().stream().filter(g -> g.bonuses().stream().anyMatch(b -> b.school().equals(id))).count();
			rows.add(new String[]{id, st.getDisplayName().getString(),
				String.valueOf(spellCount), String.valueOf(reactions), String.valueOf(relations), String.valueOf(gearSets)});
		}
		head = new String[]{"school", "name", "spells", "reactions", "relations", "gear sets"};
		csv(dir.resolve("schools.csv"), head, rows);
		md(dir.resolve("schools.md"), "Schools (" + rows.size() + ")",
			"Counts of the pack's data that names each school.", head, rows);

		// reactions
		rows = new ArrayList<>();
		for (Reactions.Reaction r : Reactions.loadedAll()) {
			// Each effect is rendered as its type, followed by its value only when that value is
			// nonzero, followed by its id only when the id is non-blank.
			List<String> fx = r.effects().stream()
				.map(e -> e.type() + (e.value() != 0 ? " " + e.value() : "") + (e.id().isEmpty() ? "" : " " + e.id()))
				.toList();
			// The "active here" check looks up only the first id on each side, so each side must
			// hold at least one entry.
			rows.add(new String[]{r.id().toString(), String.join(" / ", r.first()), String.join(" / ", r.second()),
				String.join("; ", fx), String.valueOf(r.priority()),
				Reactions.find(r.first().get(0), r.second().get(0)) != null ? "yes" : "no"});
		}
		head = new String[]{"id", "first", "second", "effects", "priority", "active here"};
		csv(dir.resolve("reactions.csv"), head, rows);
		md(dir.resolve("reactions.md"), "Reactions (" + rows.size() + ")",
			"\"/\" separates alternative school ids; \"active here\" is whether its schools are installed.", head, rows);

		// sets
		rows = new ArrayList<>();
		for (SetBonuses.GearSet g : SetBonuses.loadedAll()) {
			// Power and cooldown are fractions shown as rounded percents, and mana is truncated to
			// an int. For example, power 0.15 with mana 20.7 gives "2 pieces: all +15%, +20 mana".
			// The mana and cooldown parts appear only when their value is positive.
			List<String> bon = g.bonuses().stream().map(b -> b.pieces() + " pieces: "
				+ (b.school().isEmpty() ? "all" : b.school()) + " +" + Math.round(b.power() * 100) + "%"
				+ (b.mana() > 0 ? ", +" + (int) b.mana() + " mana" : "")
				+ (b.cooldown() > 0 ? ", -" + Math.round(b.cooldown() * 100) + "% cooldown" : "")).toList();
			rows.add(new String[]{g.id(), String.valueOf(g.items().size()), String.join(", ", g.items()), String.join("; ", bon)});
		}
		head = new String[]{"id", "items here", "items", "bonuses"};
		csv(dir.resolve("sets.csv"), head, rows);
		md(dir.resolve("sets.md"), "Gear sets (" + rows.size() + ")",
			"Items listed are those that exist in this pack.", head, rows);

		// balance
		rows = new ArrayList<>();
		Map<String, Double> now = Balance.snapshot(), dflt = Balance.defaults();
		for (Map.Entry<String, Double> e : now.entrySet()) {
			// A key missing from the defaults uses its own current value as the default, so it is
			// never marked changed. The 1e-9 tolerance keeps tiny floating-point differences from
			// being flagged.
			double d = dflt.getOrDefault(e.getKey(), e.getValue());
			rows.add(new String[]{e.getKey(), num(e.getValue()), num(d), Math.abs(d - e.getValue()) > 1e-9 ? "changed" : ""});
		}
		head = new String[]{"key", "value", "default", ""};
		csv(dir.resolve("balance.csv"), head, rows);
		md(dir.resolve("balance.md"), "Balance (" + rows.size() + " values)",
			"From _AtlasSpells/balance.toml, after the difficulty preset.", head, rows);

		// validation
		rows = new ArrayList<>();
		for (Validation.Problem p : Validation.check()) {
			rows.add(new String[]{p.level().name().toLowerCase(Locale.ROOT), p.where(), p.message()});
		}
		head = new String[]{"level", "where", "message"};
		csv(dir.resolve("problems.csv"), head, rows);
		md(dir.resolve("problems.md"), "Data check (" + rows.size() + ")",
			"The same report as /spellatlas validate all.", head, rows);

		return dir;
	}

	/**
	 * Whole numbers print without a decimal part, so 2.0 becomes "2", while 0.25 stays "0.25".
	 */
	private static String num(double v) {
		return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
	}

	private static void csv(Path file, String[] head, List<String[]> rows) throws java.io.IOException {
		StringBuilder sb = new StringBuilder();
		line(sb, head);
		rows.forEach(r -> line(sb, r));
		Files.writeString(file, sb.toString(), StandardCharsets.UTF_8);
	}

	private static void line(StringBuilder sb, String[] cells) {
		for (int i = 0; i < cells.length; i++) {
			if (i > 0) sb.append(',');
			String v = cells[i] == null ? "" : cells[i];
			// A cell containing a comma, a quote or a newline is wrapped in quotes, with each
			// inner quote doubled, so a"b becomes "a""b". A null cell is written as an empty
			// field.
			sb.append(v.contains(",") || v.contains("\"") || v.contains("\n")
				? "\"" + v.replace("\"", "\"\"") + "\"" : v);
		}
		sb.append('\n');
	}

	private static void md(Path file, String title, String note, String[] head, List<String[]> rows) throws java.io.IOException {
		StringBuilder sb = new StringBuilder("# ").append(title).append("\n\n").append(note).append("\n\n");
		// The header cells are joined as they are, followed by a separator row with one "---|" per
		// column. Only the data cells below have their pipes escaped.
		sb.append('|').append(String.join(" | ", head)).append("|\n|");
		for (int i = 0; i < head.length; i++) sb.append("---|");
		sb.append('\n');
		for (String[] r : rows) {
			sb.append('|');
			for (String c : r) sb.append(' ').append(c == null ? "" : c.replace("|", "\\|")).append(" |");
			sb.append('\n');
		}
		Files.writeString(file, sb.toString(), StandardCharsets.UTF_8);
	}

	/** Number of spells the export covers. */
	static int spellCount() {
		return AtlasSpells.all().size();
	}

	/** Each markdown file written, mapped to its CSV twin. */
	static Map<String, String> files() {
		Map<String, String> m = new LinkedHashMap<>();
		// These base names must match the file names that write resolves.
		for (String f : new String[]{"spells", "schools", "reactions", "sets", "balance", "problems"}) {
			m.put(f + ".md", f + ".csv");
		}
		return m;
	}
}
