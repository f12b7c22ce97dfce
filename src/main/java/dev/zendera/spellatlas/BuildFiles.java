package dev.zendera.spellatlas;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * What the build editor sends, the rules a build must meet, and how its files are written. Used on
 * both sides: the editor checks a build against the client's registries before sending it, and
 * BuildAdmin checks it again against the server's before writing it.
 */
public final class BuildFiles {

    /** The most items, spells and bonuses one build may list; the editor enforces the same. */
    private static final int MAX_ITEMS = 32, MAX_SPELLS = 24, MAX_BONUSES = 8;

    /**
     * A build id is the file name and the path of the set id: lowercase letters, digits and
     * underscores, at most 40 of them, so it can never name a path outside the sets folder.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_]{1,40}");

    /** Written as ConfigFiles writes its copies, so hand-edited and saved files look alike. */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private BuildFiles() {}

    /**
     * One build as the editor fills it in. The id has no namespace; the set becomes
     * "spell_atlas:" + id. Item and spell ids are full ids, and every list must be non-null.
     */
    public record BuildEdit(String id, String title, String text, String icon, int order,
                            List<String> spells, List<String> items, List<SetBonuses.Bonus> bonuses) {
        public static final StreamCodec<ByteBuf, BuildEdit> STREAM_CODEC = StreamCodec.of(
                (buf, e) -> {
                    // The write order must mirror the decode lambda field for field: id, title,
                    // text, icon, order, spells, items, bonuses.
                    ByteBufCodecs.STRING_UTF8.encode(buf, e.id());
                    ByteBufCodecs.STRING_UTF8.encode(buf, e.title());
                    ByteBufCodecs.STRING_UTF8.encode(buf, e.text());
                    ByteBufCodecs.STRING_UTF8.encode(buf, e.icon());
                    ByteBufCodecs.VAR_INT.encode(buf, e.order());
                    ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()).encode(buf, e.spells());
                    ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()).encode(buf, e.items());
                    SetBonuses.Bonus.STREAM_CODEC.apply(ByteBufCodecs.list()).encode(buf, e.bonuses());
                },
                buf -> new BuildEdit(ByteBufCodecs.STRING_UTF8.decode(buf), ByteBufCodecs.STRING_UTF8.decode(buf),
                        ByteBufCodecs.STRING_UTF8.decode(buf), ByteBufCodecs.STRING_UTF8.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()).decode(buf),
                        ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()).decode(buf),
                        SetBonuses.Bonus.STREAM_CODEC.apply(ByteBufCodecs.list()).decode(buf))
        );
    }

    /** Whether an id may name a build (and so a file in the sets folder). */
    public static boolean validId(String id) {
        return ID.matcher(id).matches();
    }

    /**
     * The translation keys of everything wrong with a build, each key once, in the order found;
     * empty when it may be saved. Title, text, icon and order are free.
     *
     * @param itemExists  whether an item id is registered on this side
     * @param spellExists whether a spell id is registered on this side
     */
    public static List<String> validate(BuildEdit edit, Predicate<String> itemExists, Predicate<String> spellExists) {
        List<String> out = new ArrayList<>();
        if (!validId(edit.id())) add(out, "spell_atlas.build.error.id");
        // A set with no item would never load, so it could not be saved as a build either.
        if (edit.items().isEmpty()) add(out, "spell_atlas.build.error.no_items");
        if (edit.items().size() > MAX_ITEMS) add(out, "spell_atlas.build.error.too_many_items");
        for (String item : edit.items()) if (!itemExists.test(item)) add(out, "spell_atlas.build.error.unknown_item");
        if (edit.spells().size() > MAX_SPELLS) add(out, "spell_atlas.build.error.too_many_spells");
        for (String spell : edit.spells()) if (!spellExists.test(spell)) add(out, "spell_atlas.build.error.unknown_spell");
        if (edit.bonuses().size() > MAX_BONUSES) add(out, "spell_atlas.build.error.too_many_bonuses");
        for (SetBonuses.Bonus b : edit.bonuses()) {
            // JSON has no NaN or infinity, so such a number could not be written to the file.
            if (b.pieces() < 1 || b.pieces() > MAX_ITEMS || !Double.isFinite(b.power())
                    || !Double.isFinite(b.mana()) || !Double.isFinite(b.cooldown())) {
                add(out, "spell_atlas.build.error.bonus_range");
            }
        }
        return out;
    }

    private static void add(List<String> out, String key) {
        if (!out.contains(key)) out.add(key);
    }

    /**
     * Writes the JSON to a temporary file beside the target and moves it over the target, so a
     * reader meets the old file or the new one, never half of one. The ".tmp" name keeps the
     * temporary file out of the overlay, which reads only ".json" files.
     */
    public static void writeAtomic(Path file, JsonElement json) throws IOException {
        Files.createDirectories(file.getParent());
        Path tmp = Files.createTempFile(file.getParent(), file.getFileName().toString(), ".tmp");
        try {
            Files.writeString(tmp, GSON.toJson(json) + "\n", StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // Only left over when the write or the move failed.
            Files.deleteIfExists(tmp);
        }
    }
}
