package dev.zendera.spellatlas.client;

import com.mojang.logging.LogUtils;

import dev.zendera.arcaneframework.codex.client.CodexTheme;
import dev.zendera.arcaneframework.codex.client.Rect;
import dev.zendera.arcaneframework.codex.client.ui.CodexFrame;
import dev.zendera.arcaneframework.codex.client.ui.CodexFx;
import dev.zendera.arcaneframework.codex.client.ui.CodexSegmented;
import dev.zendera.arcaneframework.codex.client.ui.CodexTabs;
import dev.zendera.arcaneframework.codex.client.ui.Glyph;
import dev.zendera.spellatlas.ClientAtlas;
import dev.zendera.spellatlas.Cosmetics;

import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.SchoolType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

/**
 * Spell Atlas. Everything renders flat instead of through responsive layouts, and a failing
 * render is caught so it cannot take the screen with it.
 */
public final class AtlasScreen extends Screen {
	private static final Logger LOGGER = LogUtils.getLogger();
	private static final int ROW_H = 12;
	private static final int BAR_H = 14;
	private static final int TAB_H = 0;

	// frame, page and spine sprites for the classic and the night theme
	private static final ResourceLocation FRAME_CLASSIC = sprite("book_frame");
	private static final ResourceLocation PAGE_CLASSIC = sprite("book_page");
	private static final ResourceLocation SPINE_CLASSIC = sprite("book_spine");
	private static final ResourceLocation FRAME_NIGHT = sprite("book_frame_night");
	private static final ResourceLocation PAGE_NIGHT = sprite("book_page_night");
	private static final ResourceLocation SPINE_NIGHT = sprite("book_spine_night");

	private static ResourceLocation frameSprite() {
		return BookTheme.night() ? FRAME_NIGHT : FRAME_CLASSIC;
	}

	private static ResourceLocation pageSprite() {
		return BookTheme.night() ? PAGE_NIGHT : PAGE_CLASSIC;
	}

	private static ResourceLocation spineSprite() {
		return BookTheme.night() ? SPINE_NIGHT : SPINE_CLASSIC;
	}

	// the tab the screen reopens on
	private static Tab lastTab;

	private final Screen parent;
	private final List<AbstractSpell> all;

	private enum Tab {
		SPELLS("spell_atlas.tab.spells"), BOOK("spell_atlas.tab.book"), STATS("spell_atlas.tab.stats"), PERKS("spell_atlas.tab.perks"), SHOP("spell_atlas.tab.shop"), CHALLENGES("spell_atlas.tab.challenges"), PACK("spell_atlas.tab.pack"), BUILDS("spell_atlas.tab.builds"), TROPHIES("spell_atlas.tab.trophies"), RANKING("spell_atlas.tab.ranking"), SHEET("spell_atlas.tab.sheet"), GUIDE("spell_atlas.tab.guide"), SETTINGS("spell_atlas.tab.settings");

		final String key;

		Tab(String key) {
			this.key = key;
		}
	}

	private enum Kind { ALL, HEADER, SCHOOL, PAGE }

	/**
	 * mod and school are null on the "all spells" row, and school is also null on headers. Only
	 * page rows carry a page.
	 */
	private record Row(Kind kind, Component name, int colour, List<AbstractSpell> spells, String mod, SchoolType school, Guide.Page page) {
		boolean selectable() {
			return kind != Kind.HEADER;
		}
	}

	private final List<Row> rows = new ArrayList<>();
	// the tabs whose list shows guide pages
	private static final List<Tab> PAGE_TABS = List.of(Tab.PERKS, Tab.SHOP, Tab.CHALLENGES, Tab.PACK, Tab.BUILDS, Tab.TROPHIES, Tab.GUIDE);
	private final Map<Tab, List<Row>> pageRows = new EnumMap<>(Tab.class);
	private final Map<Tab, Integer> pageSel = new EnumMap<>(Tab.class);
	private final Map<Tab, Smooth> pageScroll = new EnumMap<>(Tab.class);
	private final Map<SchoolType, Integer> schoolColours = new HashMap<>();
	private final StatsPanel stats;
	private final SheetPanel sheet;
	private final ItemIcons icons = new ItemIcons();
	/** Buttons that other mods want shown beside the book. */
	public record Link(String item, net.minecraft.network.chat.Component tooltip, Runnable open) {}
	/**
	 * Other mods add to this list from their own code. It is shared by every atlas screen, and the
	 * copy-on-write list takes adds while a screen is reading it.
	 */
	public static final List<Link> LINKS = new java.util.concurrent.CopyOnWriteArrayList<>();
	private final GuidePanel guide;

	/**
	 * For example, a classic book with left 8 and w 464 on a 480-wide screen fails the
	 * right-margin test (8 + 464 + 24 > 480) and the left test (8 < 24). Its links then sit in a
	 * row over the header, right to left, 22 px apart.
	 */
	private int[] linkPos(int i) {
		int edge = BookTheme.night() ? 24 : 0;
		// bookmarks along the frame edge: the right margin if it fits, else the left, else a row over the header
		if (left + w + edge + 24 <= width) return new int[]{left + w + edge + 4, top + 6 + i * 22};
		if (left >= 24) return new int[]{left - 22, top + 6 + i * 22};
		// The row starts at the frame's right edge and steps left for each link. Its y is clamped
		// to 0 when the book hugs the top.
		return new int[]{left + w - 22 - i * 22, Math.max(0, top - 20)};
	}

	private List<net.minecraft.network.chat.Component> renderLinks(GuiGraphics g, int mouseX, int mouseY) {
		List<net.minecraft.network.chat.Component> tip = null;
		for (int i = 0; i < LINKS.size(); i++) {
			int[] p = linkPos(i);
			boolean hover = inside(mouseX, mouseY, p[0], p[1], 18, 18);
			g.fill(p[0], p[1], p[0] + 18, p[1] + 18, hover ? 0xC0402A5C : 0xA0100010);
			g.renderOutline(p[0], p[1], 18, 18, hover ? BookTheme.gold() : BookTheme.frame());
			g.renderItem(ItemIcons.stack(LINKS.get(i).item()), p[0] + 1, p[1] + 1);
			// When boxes overlap, the last hovered link's tip is kept. Null when none is hovered.
			if (hover) tip = List.of(LINKS.get(i).tooltip());
		}
		return tip;
	}

	private final BookPanel book = new BookPanel();
	private final SpellGrid grid;
	private final RankingPanel ranking = new RankingPanel();
	private final SettingsPanel settings = new SettingsPanel();
	private Tab tab;

	private int selected;
	private final Smooth listScroll = new Smooth();

	private long openedAt;
	private SpellCard card;
	private CompareCard compare;
	private AbstractSpell comparePick;
	private EditBox searchBox;
	// a private note on the open spell card
	private EditBox noteBox;
	private int guideVersion = -1;
	private String failure;

	private int left, top, w, h;
	private int listW, listX, listY, listH;
	private int paneX, paneY, paneW, paneH;
	private int gridY;
	// the daily spell badge in the header, shared by render and click
	private int dailyX, dailyY, dailyW;
	private int tocX, tocW;
	private TocPanel toc;
	private BookmarkNav nav;

	// the night layout's parts: a header plaque, the two wells and a footer band inside the frame
	// window. built in layoutNight, drawn in renderNightBackground
	private static final int HEADER_H = 22;
	private static final int FOOTER_H = 13;
	private static final int PAD = 6;
	private static final int PILL_H = 14;
	private final CodexFx fx = new CodexFx(NightTheme.current());
	private Rect frameR, headerR, footerR, listWell, paneWell;
	private CodexSegmented pills;
	private CodexTabs hubTabs;
	private boolean laidOutNight;
	// the bookmark tabs in display order, grouped by TOC_GROUPS
	private List<Tab> tocShown = tocOrder();
	private boolean hiddenBuilds = Guide.hideBuilds();
	private static final List<Tab> TOC_ALL =
			List.of(Tab.SPELLS, Tab.BOOK,
					Tab.BUILDS, Tab.PERKS, Tab.CHALLENGES, Tab.PACK, Tab.TROPHIES, Tab.SHOP,
					Tab.RANKING, Tab.SHEET, Tab.STATS,
					Tab.SETTINGS, Tab.GUIDE);
	private static final String[] TOC_GROUPS = {"magic", "growth", "world", "me"};
	private static final Tab[] TOC_GROUP_START = {Tab.SPELLS, Tab.PERKS, Tab.SHOP, Tab.RANKING};
	private AbstractSpell pendingSpell;
	private static final int OPS_BTN_H = 13;

	private static List<Tab> tocOrder() {
		if (!Guide.hideBuilds()) return TOC_ALL;
		List<Tab> out = new ArrayList<>(TOC_ALL);
		out.remove(Tab.BUILDS);
		return out;
	}

	/** The tab that a hidden one redirects to: builds become spells while builds are hidden. */
	private static Tab visible(Tab t) {
		return t == Tab.BUILDS && Guide.hideBuilds() ? Tab.SPELLS : t;
	}

	private static List<TocPanel.Entry> tocEntries(List<Tab> order) {
		List<TocPanel.Entry> out = new ArrayList<>();
		for (Tab t : order) {
			net.minecraft.network.chat.Component group = null;
			// the group's name belongs on its first tab
			for (int k = 0; k < TOC_GROUP_START.length; k++)
				if (TOC_GROUP_START[k] == t) group = net.minecraft.network.chat.Component.translatable("spell_atlas.toc." + TOC_GROUPS[k]);
			out.add(new TocPanel.Entry(net.minecraft.network.chat.Component.translatable(t.key), net.minecraft.network.chat.Component.translatable("spell_atlas.pill." + t.name().toLowerCase(java.util.Locale.ROOT)), net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("spell_atlas", "textures/gui/toc/" + t.name().toLowerCase(java.util.Locale.ROOT) + ".png"), group, BookIcons.TAB_ITEMS.get(t.name())));
		}
		return out;
	}

	private static ResourceLocation sprite(String name) {
		return ResourceLocation.fromNamespaceAndPath("spell_atlas", name);
	}

	/** Opens the atlas on a specific page. */
	public static AtlasScreen guide(String pageId) {
		AtlasScreen screen = new AtlasScreen(null);
		Tab t = screen.tabOfPage(pageId);
		// A page id no tab lists falls back to the guide tab, and selectPage then leaves the
		// selection alone.
		screen.tab = t == null ? Tab.GUIDE : t;
		screen.selectPage(pageId);
		return screen;
	}

	/** Opens the atlas on the settings page. */
	public static AtlasScreen settings() {
		AtlasScreen screen = new AtlasScreen(null);
		screen.tab = Tab.SETTINGS;
		return screen;
	}

	/** Opens the atlas on a specific spell, with its card if the spell is known. */
	public static AtlasScreen spell(AbstractSpell spell) {
		AtlasScreen screen = new AtlasScreen(null);
		screen.tab = Tab.SPELLS;
		screen.pendingSpell = spell;
		return screen;
	}

	public AtlasScreen(Screen parent) {
		super(net.minecraft.network.chat.Component.translatable("spell_atlas.screen.title"));
		this.parent = parent;
		// rebuild the spell list each time the screen opens
		dev.zendera.spellatlas.AtlasSpells.invalidate();
		all = dev.zendera.spellatlas.AtlasSpells.all();

		Map<SchoolType, List<AbstractSpell>> bySchool = new HashMap<>();
		for (AbstractSpell s : all) bySchool.computeIfAbsent(s.getSchoolType(), k -> new ArrayList<>()).add(s);

		// the shown schools, grouped by mod
		Map<String, List<SchoolType>> byMod = new LinkedHashMap<>();
		// two mods may register different schools with the same name, those get the mod suffix
		Map<String, Integer> sameName = new HashMap<>();
		for (SchoolType school : SchoolRegistry.REGISTRY) {
			if (!dev.zendera.spellatlas.AtlasSpells.schoolShown(school)) continue;
			byMod.computeIfAbsent(school.getId().getNamespace(), k -> new ArrayList<>()).add(school);
			// Counts display names only over the shown schools, so a clash with a hidden school
			// adds no suffix.
			sameName.merge(Names.school(school).getString(), 1, Integer::sum);
		}

		// Iron's schools first, then the other mods by name
		java.util.Comparator<String> modOrder = java.util.Comparator.<String, Boolean>comparing(ns -> !ns.equals("irons_spellbooks")).thenComparing(ns -> Names.mod(ns).toLowerCase(java.util.Locale.ROOT));
		List<String> order = new ArrayList<>(byMod.keySet());
		order.sort(modOrder);

		// The "all spells" row is always index 0 and starts selected. Later code resets to 0 to
		// mean every spell.
		rows.add(new Row(Kind.ALL, net.minecraft.network.chat.Component.translatable("spell_atlas.screen.all"), BookTheme.gold(), all, null, null, null));
		selected = 0;

		List<StatsPanel.School> statSchools = new ArrayList<>();
		for (String ns : order) {
			rows.add(new Row(Kind.HEADER, net.minecraft.network.chat.Component.literal(Names.mod(ns)), BookTheme.head(), List.of(), ns, null, null));
			for (SchoolType school : byMod.get(ns)) {
				net.minecraft.network.chat.Component name = Names.school(school);
				// A clashing name becomes "Name (Mod)", and the stats and sheet panels get that
				// same name.
				if (sameName.get(name.getString()) > 1) name = net.minecraft.network.chat.Component.literal(name.getString() + " (" + Names.mod(ns) + ")");

				net.minecraft.network.chat.TextColor colour = school.getDisplayName().getStyle().getColor();
				// Alpha is forced opaque. A display name with no colour falls back to the theme's
				// text colour.
				int argb = colour == null ? BookTheme.text() : 0xFF000000 | colour.getValue();
				schoolColours.put(school, argb);
				rows.add(new Row(Kind.SCHOOL, name, argb, bySchool.getOrDefault(school, List.of()), ns, school, null));
				statSchools.add(new StatsPanel.School(school, name, argb));
			}
		}
		stats = new StatsPanel(statSchools);
		sheet = new SheetPanel(statSchools, all.size());

		// the namespaces of all spells, for the mod filter
		java.util.TreeSet<String> namespaces = new java.util.TreeSet<>(modOrder);
		all.forEach(s -> namespaces.add(s.getSpellResource().getNamespace()));
		grid = new SpellGrid(schoolColours, new ArrayList<>(namespaces));
		// Must come after the school loop, because page rows take their colour from schoolColours.
		rebuildGuide();
		guide = new GuidePanel(new GuidePanel.Nav() {
			@Override
			public void openSchool(SchoolType school) {
				showSchool(school);
			}

			@Override
			public void openSpell(AbstractSpell spell) {
				showSpell(spell);
			}

			@Override
			public void openPage(String id) {
				Tab t = tabOfPage(id);
				setTab(t == null ? Tab.GUIDE : t);
				selectPage(id);
			}
		}, icons);
		// a fresh player with nothing discovered lands on the guide, otherwise whatever you
		// were reading last comes back up
		tab = visible(lastTab != null ? lastTab : ClientAtlas.discoveredCount() == 0 ? Tab.GUIDE : Tab.SPELLS);
	}

	@Override
	protected void init() {
		boolean night = BookTheme.night();
		laidOutNight = night;
		if (night) {
			layoutNight();
		} else {
			// For example, a 480-wide screen gives w 464, left 8, a 96 px rail and listW
			// clamp((464 - 96) * 3 / 10 = 110, 112, 150) = 112. Screens under 316 px keep the 300
			// px minimum.
			w = Math.max(300, Math.min(640, width - 16));
			h = Math.max(200, Math.min(330, height - 14 - TAB_H));
			left = Math.max(4, (width - w) / 2);
			// A nonzero TAB_H would shrink the book by that much and move it down by half of it.
			// At 0 the book is centred.
			top = (height - h + TAB_H) / 2;
			// the contents rail goes compact on narrow books
			tocW = w < 420 ? 24 : 96;
			tocX = left + 10;
			listW = Mth.clamp(((w - tocW) * 3) / 10, 112, 150);
			listX = tocX + tocW + 10;
			listY = top + 30;
			listH = h - 40;
			paneX = listX + listW + 12;
			paneY = listY;
			paneW = (left + w) - 10 - paneX;
			paneH = listH;
		}

		gridY = paneY + BAR_H + 4;

		boolean compactToc = w < 420 && !night;
		// The rail and bookmarks are built once and kept across resizes. The builds toggle in
		// renderAll nulls them so they are rebuilt with the new tab order.
		if (toc == null) toc = new TocPanel(tocEntries(tocShown));
		toc.layout(tocX, listY, tocW, listH, compactToc);
		if (nav == null) {
			int[] starts = new int[TOC_GROUP_START.length];
			// A group start that is missing from the order maps to index 0.
			for (int k = 0; k < starts.length; k++) starts[k] = Math.max(0, tocShown.indexOf(TOC_GROUP_START[k]));
			nav = new BookmarkNav(tocEntries(tocShown), starts, TOC_GROUPS);
			// The tab is only selected when the bookmarks are first built. Later changes go
			// through setTab.
			nav.select(Math.max(0, tocShown.indexOf(tab)));
		}
		nav.layout(left, top + BAR_H);
		if (night) {
			hubTabs = new CodexTabs(List.of(
					new CodexTabs.Tab(Glyph.BOOK_OPEN, net.minecraft.network.chat.Component.translatable("spell_atlas.screen.title")),
					new CodexTabs.Tab(Glyph.BOOKS, net.minecraft.network.chat.Component.translatable("spell_atlas.hub.tab"))), 0,
					i -> dev.zendera.arcaneframework.codex.CodexHub.openHub());
			hubTabs.layout(frameR);
			buildPills();
		} else {
			pills = null;
		}
		searchBox = new EditBox(font, listX + 1, listY, listW - 2, 12, net.minecraft.network.chat.Component.translatable("spell_atlas.screen.search"));
		// init runs again on every resize. The search text lives in the grid, so the new box is
		// refilled from it.
		searchBox.setValue(grid.search());
		searchBox.setHint(net.minecraft.network.chat.Component.translatable("spell_atlas.screen.search").withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
		searchBox.setResponder(grid::search);
		addRenderableWidget(searchBox);

		noteBox = new EditBox(font, paneX + 4, paneY, paneW - 8, 12, net.minecraft.network.chat.Component.translatable("spell_atlas.card.note_hint"));
		noteBox.setMaxLength(dev.zendera.spellatlas.client.ClientNotes.maxNote());
		noteBox.setHint(net.minecraft.network.chat.Component.translatable("spell_atlas.card.note_hint").withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
		// Refilled from the open card, so a resize keeps the note in view.
		noteBox.setValue(card == null ? "" : dev.zendera.spellatlas.client.ClientNotes.note(card.spell().getSpellId()));
		noteBox.setResponder(v -> {
			if (card != null) dev.zendera.spellatlas.client.ClientNotes.setNote(card.spell().getSpellId(), v);
		});
		noteBox.visible = false;
		addRenderableWidget(noteBox);

		grid.layout(paneX, paneW, gridY, (paneY + paneH) - gridY, paneY, BAR_H, height);
		ranking.layout(paneX, paneY, paneW, paneH, height);
		settings.layout(listX, listY, listW, listH, paneX, paneY, paneW, paneH);

		// consume a pending card request now that the pane exists
		if (pendingSpell != null) {
			AbstractSpell spell = pendingSpell;
			pendingSpell = null;
			showSpell(spell);
		}
	}

	/** Lays out the night theme: the frame window, header plaque, the wells for list and pane,
	 * and the footer band. Every coordinate the panels read below derives from the wells. */
	private void layoutNight() {
		// room for the bookmarks on the left of the frame
		int bmReserve = 26;
		// For example, a 480×260 screen gives w min(480 - 58, 640) = 422 and left 26 + (430 - 422)
		// / 2 = 30. The height is min(248, 330) = 248, with top 6.
		w = Math.max(40, Math.min(width - 24 - bmReserve - 8, 640));
		h = Math.max(40, Math.min(height - 12, 330));
		left = bmReserve + Math.max(0, ((width - 24 - bmReserve) - w) / 2);
		top = (height - h) / 2;
		frameR = new Rect(left, top, w, h);

		Rect inner = CodexFrame.content(frameR);
		headerR = new Rect(inner.x(), inner.y(), inner.w(), HEADER_H);
		footerR = new Rect(inner.x(), inner.bottom() - FOOTER_H, inner.w(), FOOTER_H);
		Rect body = new Rect(inner.x() + PAD, headerR.bottom() + PAD, Math.max(1, inner.w() - PAD * 2),
				Math.max(1, footerR.y() - PAD - headerR.bottom() - PAD));
		// the list well's width scales with the book (about 40%, clamped 100–210), the pane
		// takes whatever is left after the gap
		int lw = Mth.clamp((body.w() * 40) / 100, 100, 210);
		listWell = new Rect(body.x(), body.y(), lw, body.h());
		paneWell = new Rect(listWell.right() + 4, body.y(), Math.max(1, body.right() - listWell.right() - 4), body.h());

		// the contents rail becomes the pill row across the top of the list well
		tocW = 0;
		tocX = left + 10;
		listW = listWell.w() - 6;
		listX = listWell.x() + 3;
		paneX = paneWell.x() + 3;
		paneW = Math.max(1, paneWell.w() - 6);
		paneY = body.y() + 3;
		paneH = Math.max(1, body.h() - 6);
		// the list starts below the pill row
		listY = paneY + PILL_H + 3;
		listH = Math.max(1, paneH - PILL_H - 3);
	}

	/** Builds the night pill row for the current tab's group; clicks map back through the
	 * group's first tab index. */
	private void buildPills() {
		// The old row is removed first, or each tab change would stack another widget.
		if (pills != null) removeWidget(pills);
		int at = tocShown.indexOf(tab);
		int first = nav.pillFirst(at);
		pills = addRenderableWidget(new CodexSegmented(new Rect(listX, paneY, listW, PILL_H),
				nav.pillLabels(at), at - first, NightTheme.current(), i -> setTab(tocShown.get(first + i))));
	}

	/** The tab a guide category's pages are listed under, anything else goes to the guide. */
	private static Tab tabFor(String category) {
		return switch (category) {
			case "builds", "addon_builds" -> Tab.BUILDS;
			case "packgoals" -> Tab.PACK;
			case "challenges" -> Tab.CHALLENGES;
			case "perks" -> Tab.PERKS;
			case "perk_shop" -> Tab.SHOP;
			case "trophies" -> Tab.TROPHIES;
			default -> Tab.GUIDE;
		};
	}

	/** Rebuilds every page tab. It can run while the screen is open, so the selection is saved
	 * by page id and put back. */
	private void rebuildGuide() {
		Map<Tab, String> current = new EnumMap<>(Tab.class);
		for (Tab t : PAGE_TABS) {
			List<Row> list = pageRows.get(t);
			// The open page is saved by id, since row indexes shift when pages are added or
			// removed.
			if (list != null && !list.isEmpty()) {
				Guide.Page page = list.get(pageSelected(t)).page();
				if (page != null) current.put(t, page.id());
			}
			pageRows.put(t, new ArrayList<>());
			// Scroll positions survive a rebuild. Selections are re-picked below.
			pageScroll.putIfAbsent(t, new Smooth());
			pageSel.put(t, 0);
		}
		Map<Tab, String> category = new EnumMap<>(Tab.class);
		for (Guide.Page page : Guide.load()) {
			Tab t = tabFor(page.category());
			List<Row> list = pageRows.get(t);
			// A header row is added whenever the category differs from the previous page placed in
			// the same tab.
			if (!page.category().equals(category.get(t))) {
				category.put(t, page.category());
				list.add(new Row(Kind.HEADER, Guide.category(page.category()), BookTheme.head(), List.of(), null, null, null));
			}
			int colour = page.school() != null ? schoolColours.getOrDefault(page.school(), BookTheme.text()) : BookTheme.text();
			list.add(new Row(Kind.PAGE, page.title(), colour, List.of(), null, page.school(), page));
		}
		guideVersion = 0;
		// Keeps renderAll from calling this again until the sets version moves.
		setsSeen = ClientAtlas.setsVersion();
		for (Tab t : PAGE_TABS) {
			List<Row> list = pageRows.get(t);
			int pick = 0;
			for (int i = 0; i < list.size(); i++) {
				Guide.Page page = list.get(i).page();
				// Index 0 of a page tab is always its first category header, so pick == 0 also
				// means "nothing picked yet". The first page row wins unless the saved page id
				// turns up, and then that row wins and the search stops. For example, rows
				// [header, A, B, header, C] with C saved give 4.
				if (page != null && (pick == 0 || page.id().equals(current.get(t)))) {
					pick = i;
					if (page.id().equals(current.get(t))) break;
				}
			}
			pageSel.put(t, pick);
		}
	}

	/** How many pieces of the page's gear set the player wears and the set's size, or null
	 * when none are worn. */
	private static int[] wornGear(Guide.Page page) {
		net.minecraft.client.player.LocalPlayer player = net.minecraft.client.Minecraft.getInstance().player;
		if (page == null || player == null) return null;
		// Only the page's first "set" element counts. Null if that set is unknown or no piece is
		// worn.
		for (Guide.Element e : page.content()) {
			if (!e.type().equals("set")) continue;
			dev.zendera.spellatlas.SetBonuses.GearSet set = ClientAtlas.gearSet(e.text());
			if (set == null) return null;
			int worn = dev.zendera.spellatlas.SetBonuses.worn(player, set);
			return worn > 0 ? new int[]{worn, set.items().size()} : null;
		}
		return null;
	}

	private boolean pageTab() {
		return PAGE_TABS.contains(tab);
	}

	private int pageSelected(Tab t) {
		List<Row> list = pageRows.get(t);
		// A stale index after a rebuild is clamped into the current rows. An empty or missing tab
		// gives 0.
		return list == null || list.isEmpty() ? 0 : Mth.clamp(pageSel.getOrDefault(t, 0), 0, list.size() - 1);
	}

	private Guide.Page currentPage() {
		List<Row> list = pageRows.get(tab);
		return list == null || list.isEmpty() ? null : list.get(pageSelected(tab)).page();
	}

	private Tab tabOfPage(String id) {
		for (Tab t : PAGE_TABS) for (Row r : pageRows.getOrDefault(t, List.of())) if (r.page() != null && r.page().id().equals(id)) return t;
		return null;
	}

	private int listTop() {
		// the search field sits on top of the spell list
		return tab == Tab.SPELLS ? listY + BAR_H + 1 : listY;
	}

	private int listHeight() {
		return listH - (listTop() - listY) - opsListReserve();
	}

	// builds authoring, only ops see it
	private String deleteArmed = "";
	private long deleteArmedAt;
	// a build page to select once it arrives, and until when to wait for it
	private String pendingBuildPage;
	private long pendingBuildUntil;
	// the sets version the page rows were last built from
	private int setsSeen = -1;

	private boolean opsShown() {
		return tab == Tab.BUILDS && ClientAtlas.isOp();
	}

	private int opsListReserve() {
		// Two stacked buttons plus gaps: 13 * 2 + 6 = 32 px, which is what newBtn and removedBtn
		// use at the list's bottom.
		return opsShown() ? OPS_BTN_H * 2 + 6 : 0;
	}

	private int opsPaneReserve() {
		return opsShown() && currentPage() != null ? OPS_BTN_H + 4 : 0;
	}

	/** The set id of a page the editor can change: only the atlas's own sets. */
	private static String editableSet(Guide.Page page) {
		if (page == null || !page.id().startsWith("set/")) return null;
		// Drops the "set/" prefix. For example, "set/spell_atlas:x" becomes "spell_atlas:x", and
		// only ids in that namespace are editable.
		String id = page.id().substring(4);
		return id.startsWith("spell_atlas:") ? id : null;
	}

	/** Opens the builds tab and selects the given page as soon as it has arrived, waiting up to
	 * four seconds for it. */
	void showBuild(String pageId) {
		setTab(Tab.BUILDS);
		pendingBuildPage = pageId;
		// renderAll polls each frame until the page shows up or this deadline passes.
		pendingBuildUntil = net.minecraft.Util.getMillis() + 4000;
	}

	private int[] newBtn() {
		return new int[]{listX, listY + listH - OPS_BTN_H * 2 - 2, listW, OPS_BTN_H};
	}

	/** The label of the button that opens the removed builds, with their count from the
	 * server's hidden list. */
	private net.minecraft.network.chat.Component removedLabel() {
		return net.minecraft.network.chat.Component.translatable("spell_atlas.build.removed_button", ClientAtlas.hiddenPages().size());
	}

	private int[] removedBtn() {
		return new int[]{listX, listY + listH - OPS_BTN_H, listW, OPS_BTN_H};
	}

	/** Arms delete for the current page; it stays armed for four seconds and only for that page. */
	void armDelete() {
		Guide.Page page = currentPage();
		deleteArmed = page == null ? "" : page.id();
		deleteArmedAt = net.minecraft.Util.getMillis();
	}

	private boolean deleteIsArmed(Guide.Page page) {
		// A press counts as a confirm only on the same page and within 4000 ms of arming.
		return page != null && page.id().equals(deleteArmed) && net.minecraft.Util.getMillis() - deleteArmedAt < 4000;
	}

	private net.minecraft.network.chat.Component[] pageBtnLabels(Guide.Page page) {
		return new net.minecraft.network.chat.Component[]{net.minecraft.network.chat.Component.translatable("spell_atlas.build.remove"), net.minecraft.network.chat.Component.translatable("spell_atlas.build.edit"), net.minecraft.network.chat.Component.translatable(deleteIsArmed(page) ? "spell_atlas.build.delete_confirm" : "spell_atlas.build.delete")};
	}

	private List<int[]> pageBtns(Guide.Page page) {
		List<int[]> out = new ArrayList<>();
		int x = paneX + 2;
		int y = paneY + paneH - OPS_BTN_H;
		net.minecraft.network.chat.Component[] labels = pageBtnLabels(page);
		// Pages whose set the editor cannot change get only the remove button.
		int n = editableSet(page) != null ? 3 : 1;
		for (int i = 0; i < n; i++) {
			// Each button is as wide as its label plus 10 px, with 4 px between them. The delete
			// label changes when armed, so its width changes too.
			int bw = font.width(labels[i]) + 10;
			out.add(new int[]{x, y, bw, OPS_BTN_H});
			x += bw + 4;
		}
		return out;
	}

	private void opsButton(GuiGraphics g, net.minecraft.network.chat.Component label, int[] r, int mx, int my, boolean warn) {
		boolean hover = inside(mx, my, r[0], r[1], r[2], r[3]);
		g.fill(r[0], r[1], r[0] + r[2], r[1] + r[3], hover ? BookTheme.selected() : BookTheme.slot());
		g.renderOutline(r[0], r[1], r[2], r[3], hover ? BookTheme.gold() : warn ? 0xFFB04040 : BookTheme.line());
		String text = font.plainSubstrByWidth(label.getString(), r[2] - 4);
		g.drawString(font, text, r[0] + (r[2] - font.width(text)) / 2, r[1] + 3, warn ? BookTheme.tone(0xFFFF9090) : BookTheme.text(), false);
	}

	private List<net.minecraft.network.chat.Component> renderOps(GuiGraphics g, int mx, int my) {
		if (!opsShown()) return null;
		List<net.minecraft.network.chat.Component> tip = null;
		opsButton(g, net.minecraft.network.chat.Component.translatable("spell_atlas.build.new"), newBtn(), mx, my, false);
		opsButton(g, removedLabel(), removedBtn(), mx, my, false);
		Guide.Page page = currentPage();
		if (page != null) {
			List<int[]> btns = pageBtns(page);
			net.minecraft.network.chat.Component[] tips = {net.minecraft.network.chat.Component.translatable("spell_atlas.build.remove_tip"), net.minecraft.network.chat.Component.translatable("spell_atlas.build.edit_tip"), net.minecraft.network.chat.Component.translatable("spell_atlas.build.delete_tip")};
			net.minecraft.network.chat.Component[] labels = pageBtnLabels(page);
			for (int i = 0; i < btns.size(); i++) {
				opsButton(g, labels[i], btns.get(i), mx, my, i == 2 && deleteIsArmed(page));
				int[] r = btns.get(i);
				if (inside(mx, my, r[0], r[1], r[2], r[3])) tip = List.of(tips[i]);
			}
		}
		return tip;
	}

	private boolean opsClick(double mx, double my) {
		if (!opsShown()) return false;
		int[] r = newBtn();
		if (inside(mx, my, r[0], r[1], r[2], r[3])) {
			sound(1.2f);
			minecraft.setScreen(new BuildEditorScreen(this, null));
			return true;
		}
		r = removedBtn();
		if (inside(mx, my, r[0], r[1], r[2], r[3])) {
			sound(1.2f);
			minecraft.setScreen(new RemovedBuildsScreen(this));
			return true;
		}
		Guide.Page page = currentPage();
		if (page == null) return false;
		List<int[]> btns = pageBtns(page);
		for (int i = 0; i < btns.size(); i++) {
			r = btns.get(i);
			if (!inside(mx, my, r[0], r[1], r[2], r[3])) continue;
			sound(1.2f);
			String set = editableSet(page);
			if (i == 0) { // remove: hide the build and its sets on the server
				List<String> setIds = new ArrayList<>();
				// Every set id on the page is hidden along with the build.
				for (Guide.Element e : page.content()) if (e.type().equals("set")) setIds.add(e.text());
				PacketDistributor.sendToServer(new dev.zendera.spellatlas.AtlasPayloads.HideBuild(page.id(), setIds, true));
			} else if (i == 1) // edit: the editor opens straight on this build
				{
				// Nothing opens if the set has not reached the client.
				dev.zendera.spellatlas.SetBonuses.GearSet gear = ClientAtlas.gearSet(set);
				if (gear != null) minecraft.setScreen(new BuildEditorScreen(this, gear));
			} else if (deleteIsArmed(page)) // delete, but only the second press on the same build
				{
				deleteArmed = "";
				// set is non-null here, since the third button only exists for editable sets.
				// "spell_atlas:x" is sent as "x".
				PacketDistributor.sendToServer(new dev.zendera.spellatlas.AtlasPayloads.DeleteBuild(set.substring(set.indexOf(':') + 1)));
			} else // the first press only arms
				{
				deleteArmed = page.id();
				deleteArmedAt = net.minecraft.Util.getMillis();
			}
			return true;
		}
		return false;
	}

	private List<Row> currentRows() {
		return pageTab() ? pageRows.get(tab) : rows;
	}

	private boolean filtersShown() {
		return tab == Tab.SPELLS;
	}

	private boolean spellTab() {
		return tab == Tab.SPELLS || tab == Tab.BOOK;
	}

	private void selectPage(String id) {
		Tab t = tabOfPage(id);
		if (t == null) return;
		List<Row> list = pageRows.get(t);
		for (int i = 0; i < list.size(); i++)
			if (list.get(i).page() != null && list.get(i).page().id().equals(id)) {
				pageSel.put(t, i);
				if (guide != null) guide.resetScroll();
				return;
			}
	}

	/** Switches to the spell tab with the school's row selected. */
	private void showSchool(SchoolType school) {
		setTab(Tab.SPELLS);
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).school() == school) {
				selected = i;
				grid.reset();
				return;
			}
	}

	private void showSpell(AbstractSpell spell) {
		showSchool(spell.getSchoolType());
		if (ClientAtlas.knows(spell.getSpellId())) openCard(spell);
	}

	private AbstractSpell dailySpell() {
		String id = ClientAtlas.dailySpell();
		if (id.isEmpty()) return null;
		AbstractSpell spell = SpellRegistry.getSpell(id);
		return spell == null || spell == SpellRegistry.none() ? null : spell;
	}

	private Dropdown openDropdown() {
		for (Dropdown d : grid.dropdowns())
			if (d.isOpen()) return d;
		return ranking.titleDrop.isOpen() ? ranking.titleDrop : null;
	}

	private static int known(List<AbstractSpell> spells) {
		int n = 0;
		for (AbstractSpell s : spells) if (ClientAtlas.knows(s.getSpellId())) n++;
		return n;
	}

	private List<FormattedCharSequence> headerLines(Row row) {
		List<FormattedCharSequence> lines = font.split(row.name(), listW - 6);
		return lines.size() > 2 ? lines.subList(0, 2) : lines;
	}

	private int rowHeight(Row row) {
		return switch (row.kind()) {
			// 17 px for the "all spells" row, which is drawn boxed.
			case ALL -> ROW_H + 5;
			case HEADER -> headerLines(row).size() > 1 ? 22 : 13;
			case SCHOOL, PAGE -> ROW_H;
		};
	}

	private int contentHeight() {
		int total = 0;
		for (Row r : currentRows()) total += rowHeight(r);
		return total;
	}

	private Smooth listSmooth() {
		return pageTab() ? pageScroll.get(tab) : listScroll;
	}

	private static void sound(float pitch) {
		net.minecraft.client.Minecraft.getInstance().getSoundManager().play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(net.minecraft.sounds.SoundEvents.BOOK_PAGE_TURN, pitch));
	}

	private void openCard(AbstractSpell spell) {
		if (minecraft.player == null) return;
		card = new SpellCard(spell, schoolColours.getOrDefault(spell.getSchoolType(), BookTheme.text()), minecraft.player);
		compare = null;
		if (noteBox != null) noteBox.setValue(dev.zendera.spellatlas.client.ClientNotes.note(spell.getSpellId()));
		sound(1.3f);
	}

	@Override
	public void added() {
		super.added();
		openedAt = net.minecraft.Util.getMillis();
		sound(0.85f);
		// fresh stats and droppers from the server
		PacketDistributor.sendToServer(dev.zendera.spellatlas.AtlasPayloads.StatsRequest.INSTANCE);
		PacketDistributor.sendToServer(dev.zendera.spellatlas.AtlasPayloads.DroppersRequest.INSTANCE);
	}

	private int cardY() {
		return tab == Tab.BOOK ? paneY : gridY;
	}

	private void closeCard() {
		card = null;
		// the note field leaves with the card, or its caret keeps blinking on nothing
		if (getFocused() == noteBox) setFocused(null);
	}

	private int rowAt(double mouseY) {
		List<Row> list = currentRows();
		int y = listTop() - listSmooth().current();
		for (int i = 0; i < list.size(); i++) {
			int rh = rowHeight(list.get(i));
			if (mouseY >= y && mouseY < y + rh) return i;
			y += rh;
		}
		return -1;
	}

	private static boolean inside(double mx, double my, int x, int y, int w, int h) {
		return mx >= x && mx < x + w && my >= y && my < y + h;
	}

	private void fail(Throwable t) {
		LOGGER.error("Spell Atlas: error in the atlas screen", t);
		// Only the class name is shown on the pane. The full trace goes to the log.
		failure = t.getClass().getSimpleName();
		// The card and compare state are cleared with the failure.
		closeCard();
		compare = null;
		comparePick = null;
	}

	@Override
	public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		super.renderBackground(g, mouseX, mouseY, partialTick);
		if (BookTheme.night()) {
			renderNightBackground(g);
			return;
		}
		// the owned frame cosmetic tints the cover, one sprite recoloured instead of a sheet per
		// colour
		Cosmetics.Cosmetic cover = Cosmetics.get(ClientAtlas.cosmetics().looks().getOrDefault("frame", ""));
		if (cover != null && ClientAtlas.cosmetics().owned().contains(cover.id())) {
			// Parsed as a long and then cast, so an eight-digit hex value with the top bit set
			// still fits, for example "FF8040FF". Only the low 24 bits are used for the shader
			// colour below.
			int tint = (int) Long.parseLong(cover.value(), 16);
			com.mojang.blaze3d.systems.RenderSystem.setShaderColor(((tint >> 16) & 0xFF) / 255f, ((tint >> 8) & 0xFF) / 255f, (tint & 0xFF) / 255f, 1f);
			g.blitSprite(frameSprite(), left, top, w, h);
			// Reset right after the blit, or every later draw this frame would keep the cover
			// tint.
			com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1, 1, 1, 1);
		} else g.blitSprite(frameSprite(), left, top, w, h);
		if (!BookTheme.night()) g.blitSprite(pageSprite(), tocX - 3, listY - 3, tocW + 6, listH + 6);

		if (tab == Tab.SHEET) {
			// one parchment across list and pane for the sheet
			g.blitSprite(pageSprite(), listX - 3, paneY - 3, (paneX + paneW) - listX + 6, paneH + 6);
			return;
		}

		g.blitSprite(pageSprite(), listX - 3, listY - 3, listW + 6, listH + 6);
		g.blitSprite(pageSprite(), paneX - 3, paneY - 3, paneW + 6, paneH + 6);
		g.blitSprite(spineSprite(), listX + listW + 3, listY - 3, 6, listH + 6);
		// a shimmer along the spine
		BookFx.spine(g, listX + listW + 5, listY - 3, listH + 6, net.minecraft.Util.getMillis());
	}

	/** Night background: the ambient motes, then the frame window, header plaque, footer band
	 * and the wells. */
	private void renderNightBackground(GuiGraphics g) {
		boolean motes = BookFx.full();
		// the effect canvas reaches past the frame on every side
		fx.tick(new Rect(frameR.x() - 20 - 8, frameR.y() - 8, frameR.w() + 20 + 24 + 16, frameR.h() + 16));
		// The mote layer is drawn only at full effects. Otherwise the panels use fixed alphas 242
		// and 192.
		if (motes) fx.drawBackground(g);

		Cosmetics.Cosmetic cover = Cosmetics.get(ClientAtlas.cosmetics().looks().getOrDefault("frame", ""));
		int tint = -1;
		// Stays -1 when no owned cover is chosen. The alpha byte is masked off so only the RGB
		// tint is passed on.
		if (cover != null && ClientAtlas.cosmetics().owned().contains(cover.id())) tint = (int) Long.parseLong(cover.value(), 16) & 0xFFFFFF;
		CodexTheme t = NightTheme.tinted(tint);
		int panel = motes ? fx.panelAlpha() : 242;
		int well = motes ? fx.wellAlpha() : 192;

		CodexFrame.window(g, frameR, t, panel);
		CodexFrame.header(g, headerR, t);
		CodexFrame.footer(g, footerR, t);
		// the sheet spans both pages, so its well is the wells' union (no divide between them)
		if (tab == Tab.SHEET) CodexFrame.inset(g, new Rect(listWell.x(), listWell.y(), paneWell.right() - listWell.x(), listWell.h()), t, well);
		else {
			CodexFrame.inset(g, listWell, t, well);
			CodexFrame.inset(g, paneWell, t, well);
		}
	}

	/** Summed render time and frame count, enabled with -Dspell_atlas.timing=true. */
	static final boolean TIMING = Boolean.getBoolean("spell_atlas.timing");
	static long timingNanos;
	static int timingFrames;

	/** How long the opening cover swing takes, in milliseconds. */
	private static final int COVER_MS = 420;

	// the tip of the hovered tab, set in renderTabs
	private List<net.minecraft.network.chat.Component> tabTip;

	@Override
	public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		long t0 = TIMING ? System.nanoTime() : 0;
		// In a finally block, so frames that throw are still timed.
		try {
			renderFrame(g, mouseX, mouseY, partialTick);
		} finally {
			if (TIMING) {
				timingNanos += System.nanoTime() - t0;
				timingFrames++;
			}
		}
	}

	private void renderFrame(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		// a theme change mid-session repaints the open book instead of waiting for reopen
		BookTheme.refresh();
		// init laid out the other theme, and the two layouts place every panel differently, so the
		// widgets are rebuilt before anything draws.
		if (BookTheme.night() != laidOutNight) rebuildWidgets();
		// the book scales up out of its centre over the first moments
		float p = Mth.clamp((net.minecraft.Util.getMillis() - openedAt) / 180f, 0f, 1f);
		// Ease-out cubic over 180 ms from 0.94 to 1.0. At 90 ms, p = 0.5 gives 1 - 0.125 = 0.875
		// and a scale of 0.9925.
		float scale = 0.94f + 0.06f * (1f - (1f - p) * (1f - p) * (1f - p));
		// Near 1 the pose push is skipped, so the settled book draws untransformed.
		boolean zoom = scale < 0.999f;
		if (zoom) {
			g.pose().pushPose();
			g.pose().translate(width / 2f, height / 2f, 0);
			g.pose().scale(scale, scale, 1);
			g.pose().translate(-width / 2f, -height / 2f, 0);
		}
		List<net.minecraft.network.chat.Component> tooltip = null;
		try {
			if (failure != null) {
				super.render(g, mouseX, mouseY, partialTick);
				renderFailure(g);
			} else {
				tooltip = renderAll(g, mouseX, mouseY, partialTick);
				// ambient layers over the finished book, the cover still paints after them
				BookFx.vignette(g, left, top, w, h, net.minecraft.Util.getMillis());
				BookFx.burst(g, left + w / 2, top + h / 2, (w * 6) / 10, net.minecraft.Util.getMillis() - openedAt);
			}
		} catch (RuntimeException | StackOverflowError e) // a broken render must never take the whole screen with it
 {
			fail(e);
			// disableScissor throws IllegalStateException once the scissor stack is empty, so this
			// loop pops every scissor the failed render left pushed and stops at the first
			// underflow.
			try {
				while (true) g.disableScissor();
			} catch (IllegalStateException ignored) {
			}
		} finally {
			// the cover swings open over everything else while the book opens
			renderCover(g);
			if (zoom) g.pose().popPose();
		}
		// Drawn after the zoom pop so the tooltip is never scaled. It is also skipped while a
		// dropdown is open, because the list floats over everything.
		if (tooltip != null && openDropdown() == null) g.renderComponentTooltip(font, tooltip, mouseX, mouseY);
	}

	/** Draws the front cover swinging open over the book while the screen opens. */
	private void renderCover(GuiGraphics g) {
		float c = Mth.clamp((net.minecraft.Util.getMillis() - openedAt) / (float) COVER_MS, 0f, 1f);
		if (c >= 1f || BookTheme.night()) return; // no cover on the night theme
		// smoothstep: 3c² - 2c³, easing in and out between 0 and 1.
		float ease = c * c * (3 - 2 * c); // smoothstep
		// a hinge swing: the frame art narrows with cos(angle), turning edge on by the end
		int cw = (int) (w * Math.cos(ease * Math.PI / 2));
		if (cw < 2) return;

		g.pose().pushPose();
		// above the pages
		g.pose().translate(0f, 0f, 400f);
		g.blitSprite(frameSprite(), left, top, cw, h);

		// the cover darkens as it swings
		g.fill(left, top, left + cw, top + h, ((int) (112 + 112 * ease) << 24) | 0x1A0E06);
		// the outline, only once the cover is wide enough to hold it
		if (cw > 12) g.renderOutline(left + 5, top + 5, cw - 10, h - 10, 0xFFC9A04A);
		// the edge of the turning board
		g.fill(left + cw - 2, top + 2, left + cw, top + h - 2, 0xFFE8DCC0);

		g.pose().pushPose();
		// the title, squeezed along with the cover
		g.pose().translate(left + cw / 2f, top + h / 2f - 4, 0);
		// The title keeps double height but its width shrinks with the cover, reaching 2 when cw
		// equals w.
		g.pose().scale((float) cw / w * 2, 2, 1);
		g.drawCenteredString(font, title, 0, 0, BookTheme.gold());
		g.pose().popPose();
		g.pose().popPose();
	}

	private void renderFailure(GuiGraphics g) {
		int y = paneY + 20;
		for (FormattedCharSequence line : font.split(net.minecraft.network.chat.Component.translatable("spell_atlas.screen.error", failure).withStyle(net.minecraft.ChatFormatting.RED), paneW - 12)) {
			g.drawString(font, line, paneX + 6, y, 0xFFFF7070, false);
			y += 10;
		}
	}

	private List<net.minecraft.network.chat.Component> renderAll(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		// item slots get drawn during the render pass, the tooltip waits for the end like elsewhere
		icons.clear();

		// an open dropdown swallows the pointer, so the book underneath does not show hover boxes
		Dropdown open = openDropdown();
		// -1 coordinates put the pointer outside every hit box, so nothing under an open dropdown
		// shows hover.
		int mx = open == null ? mouseX : -1;
		int my = open == null ? mouseY : -1;

		// hiding or showing builds changes the tab list: the widgets and rows are rebuilt and
		// nothing is drawn this frame
		boolean buildsHidden = Guide.hideBuilds();
		if (buildsHidden != hiddenBuilds) {
			hiddenBuilds = buildsHidden;
			tocShown = tocOrder();
			toc = null;
			nav = null;
			if (tab == Tab.BUILDS && buildsHidden) setTab(Tab.SPELLS);
			rebuildWidgets();
			rebuildGuide();
			// The layout changed under this frame, so nothing more is drawn until the next frame.
			return List.of();
		}
		// changed gear sets rebuild the page rows
		if (setsSeen != ClientAtlas.setsVersion()) rebuildGuide();
		// select a requested build page once it has arrived, or give up after the deadline
		if (pendingBuildPage != null) {
			if (tabOfPage(pendingBuildPage) != null) {
				setTab(Tab.BUILDS);
				selectPage(pendingBuildPage);
				pendingBuildPage = null;
			} else if (net.minecraft.Util.getMillis() > pendingBuildUntil) pendingBuildPage = null;
		}
		// the search and sort row only on the spell tab, the rest of the tabs have no filters
		boolean filters = filtersShown();
		searchBox.visible = filters;
		// the note field shows with an open card, kept out of the widget pass so it draws over the card
		boolean noteShown = spellTab() && card != null;
		// Hidden through the widget pass so the card can paint first. It is drawn by hand once the
		// pane is done.
		noteBox.visible = false;
		super.render(g, mx, my, partialTick);
		// Set back here for the click handler, which checks visibility before it hands clicks to
		// the field.
		noteBox.visible = noteShown;
		if (noteShown) {
			// along the bottom of the card
			noteBox.setX(paneX + 4);
			// 14 px up from the pane's bottom edge.
			noteBox.setY((paneY + paneH) - 16 + 2);
			noteBox.setWidth(paneW - 8);
		}
		renderTabs(g, mx, my);
		List<net.minecraft.network.chat.Component> tooltip = renderHeader(g, mx, my);
		// other mods' bookmarks, drawn before the page turn transform below
		List<net.minecraft.network.chat.Component> linkTip = renderLinks(g, mx, my);
		if (linkTip != null) tooltip = linkTip;
		// the tab strip is drawn before the panes and dropdowns, so its tip would otherwise lose
		// to a later tooltip set and never show
		if (tabTip != null) tooltip = tabTip;
		List<net.minecraft.network.chat.Component> listTip = renderList(g, mx, my);
		if (listTip != null) tooltip = listTip;
		// turning a page squeezes or slides the pane in and fades it up
		List<net.minecraft.network.chat.Component> paneTip = null;
		// One key per tab and selection, for example the guide tab (ordinal 11) on page row 3
		// gives 11003. Selections stay distinct only while a tab has fewer than 1000 rows.
		int key = tab.ordinal() * 1000 + (pageTab() ? pageSelected(tab) : tab == Tab.SPELLS ? selected : 0);
		if (key != turnKey) {
			// On the first frame turnKey is still -1, so the direction is 0 and opening the screen
			// plays no turn. Later changes give +1 for a later tab or row and -1 for an earlier
			// one.
			turnDir = turnKey < 0 ? 0 : Integer.signum(key - turnKey);
			turnKey = key;
			turnStart = net.minecraft.Util.getMillis();
		}
		float turn = Mth.clamp((net.minecraft.Util.getMillis() - turnStart) / (float) TURN_MS, 0f, 1f);
		float ease = 1f - (1f - turn) * (1f - turn) * (1f - turn);
		boolean turning = turn < 1f && turnDir != 0;
		if (turning) {
			g.pose().pushPose();
			// with effects on the pane opens from its left edge, otherwise it slides in
			if (BookFx.on()) {
				g.pose().translate(paneX, 0, 0);
				g.pose().scale(0.3f + 0.7f * ease, 1f, 1f);
				g.pose().translate(-paneX, 0, 0);
			}
			else g.pose().translate(turnDir * (1f - ease) * 28f, 0, 0);
		}
		if (minecraft.player != null) paneTip = switch (tab) {
			case SPELLS, BOOK -> renderSpellsPane(g, mx, my);
			case STATS -> stats.render(g, font, minecraft.player, paneX, paneY, paneW, paneH, mx, my);
			case PERKS, SHOP, CHALLENGES, PACK, BUILDS, TROPHIES, GUIDE ->
			{
				Guide.Page page = currentPage();
				// The pane is shortened by the ops button row when it shows, so page content never
				// runs under those buttons.
				yield page == null ? null : guide.render(g, font, minecraft.player, page, paneX, paneY, paneW, paneH - opsPaneReserve(), mx, my);
			}
			case RANKING ->
			{
				ranking.render(g, font, mx, my);
				yield null;
			}
			case SHEET ->
			{
				// the sheet spans both pages; on night it starts at the list's top
				int sy = BookTheme.night() ? listY : paneY;
				// The sheet's box covers list and pane together, from sy down to the pane's
				// bottom.
				yield sheet.render(g, font, minecraft.player, listX, sy, (paneX + paneW) - listX, (paneY + paneH) - sy, mx, my);
			}
			case SETTINGS -> settings.render(g, font, mx, my);
		};
		if (turning) {
			g.pose().popPose();
			// The dark veil fades from alpha 208 to 0 over TURN_MS.
			g.fill(paneX, paneY, paneX + paneW, paneY + paneH, ((int) ((1f - ease) * 208f) << 24) | 0x140C1E);
		}
		// every page gets the same ambient sparks, coloured by the selected school
		BookFx.sparks(g, paneX, paneY, paneW, paneH, sparkColour(), net.minecraft.Util.getMillis());
		// Later assignments win: header, links, tabs, list, pane, ops buttons, then the filter
		// dropdowns.
		if (paneTip != null) tooltip = paneTip;
		List<net.minecraft.network.chat.Component> opsTip = renderOps(g, mx, my);
		if (opsTip != null) tooltip = opsTip;
		if (noteShown) noteBox.render(g, mx, my, partialTick);

		if (filters && comparePick != null) {
			// while picking a second spell to compare, a prompt replaces the filter row
			int by = paneY;
			g.fill(paneX, by, paneX + paneW, by + BAR_H, BookTheme.selected());
			g.renderOutline(paneX, by, paneW, BAR_H, BookTheme.gold());
			net.minecraft.network.chat.Component pick = net.minecraft.network.chat.Component.translatable("spell_atlas.compare.pick", comparePick.getDisplayName(minecraft.player));
			g.drawString(font, font.plainSubstrByWidth(pick.getString(), paneW - 8), paneX + 4, by + 3, BookTheme.gold(), false);
		}
		else if (filters) for (Dropdown d : grid.dropdowns()) {
			d.renderBox(g, font, mx, my);
			// the glyph alone means nothing, the tooltip has to say what the control is
			if (d.hovered(mx, my)) tooltip = List.of(d.label().copy().withStyle(net.minecraft.ChatFormatting.GOLD), net.minecraft.network.chat.Component.translatable("spell_atlas.filter.hint").withStyle(net.minecraft.ChatFormatting.GRAY));
		}
		// last on top, an expanded list has to float over the panes, not under them. the title
		// options describe themselves on hover
		if (open != null) {
			// The real pointer, not mx/my, because those were blanked while this dropdown is open.
			open.renderList(g, font, mouseX, mouseY);
			List<net.minecraft.network.chat.Component> titleTip = open == ranking.titleDrop ? ranking.titleTooltip(mouseX, mouseY) : null;
			if (titleTip != null) {
				g.pose().pushPose();
				// Lifted above the dropdown list, which is itself drawn last.
				g.pose().translate(0, 0, 500);
				g.renderComponentTooltip(font, titleTip, mouseX, mouseY);
				g.pose().popPose();
			}
		}
		return tooltip;
	}

	private List<net.minecraft.network.chat.Component> renderSpellsPane(GuiGraphics g, int mouseX, int mouseY) {
		Row row = rows.get(selected);
		int cardY = cardY();
		if (compare != null) {
			compare.render(g, font, minecraft.player, paneX, cardY, paneW, (paneY + paneH) - cardY);
			return null;
		}
		if (card != null) {
			card.render(g, font, minecraft.player, icons, paneX, cardY, paneW, (paneY + paneH) - cardY);
			// tooltips only while the pointer is over the card
			if (!inside(mouseX, mouseY, paneX, cardY, paneW, (paneY + paneH) - cardY)) return null;
			List<net.minecraft.network.chat.Component> cardTip = card.tooltip(mouseX, mouseY);
			return cardTip != null ? cardTip : icons.tooltip(mouseX, mouseY);
		}
		if (tab == Tab.BOOK) return book.render(g, font, minecraft.player, icons, paneX, paneY, paneW, paneH, mouseX, mouseY);
		return grid.render(g, font, row.spells(), mouseX, mouseY);
	}

	/** Draws the contents rail, or the bookmarks and hub tabs on the night theme, and keeps the
	 * hovered tab's tip in tabTip. */
	private void renderTabs(GuiGraphics g, int mouseX, int mouseY) {
		net.minecraft.network.chat.Component tip = BookTheme.night() ? nav.render(g, font, tocShown.indexOf(tab), mouseX, mouseY) : toc.render(g, font, tocShown.indexOf(tab), mouseX, mouseY);
		if (hubTabs != null && BookTheme.night()) {
			hubTabs.render(g, NightTheme.current(), mouseX, mouseY);
			net.minecraft.network.chat.Component hubTip = hubTabs.hoveredTooltip(mouseX, mouseY);
			// The hub tab's tip wins over the bookmark's.
			if (hubTip != null) tip = hubTip;
		}
		tabTip = tip == null ? null : List.of(tip);
	}

	private final String titleText = net.minecraft.network.chat.Component.translatable("spell_atlas.screen.title").getString();

	/** How long the page turn animation runs, in milliseconds. */
	private static final int TURN_MS = 200;

	/** The ambient spark colour: the selected school's on the spell tabs, gold otherwise. */
	private int sparkColour() {
		// The bound check guards the index before a row is read. Alpha is stripped for the spark
		// colour.
		if ((tab == Tab.SPELLS || tab == Tab.BOOK) && selected < rows.size()) return rows.get(selected).colour() & 0xFFFFFF;
		return BookTheme.gold() & 0xFFFFFF;
	}

	/**
	 * -1 marks "no page shown yet" for the turn animation.
	 */
	private int turnKey = -1;
	private int turnDir;
	private long turnStart;

	/** Draws the title, the progress with its bar and the daily spell badge; returns the badge's
	 * tooltip while it is hovered. */
	private List<net.minecraft.network.chat.Component> renderHeader(GuiGraphics g, int mouseX, int mouseY) {
		int total = all.size();
		int got = known(all);

		boolean night = BookTheme.night();
		// center the text on the night plaque, float it from the classic book edge otherwise
		int ty = night ? headerR.y() + (HEADER_H - font.lineHeight) / 2 + 1 : top + 9;
		dailyY = ty - 2;

		// Integer percent, for example 7 of 30 gives 23%. An empty atlas shows 0% instead of
		// dividing by zero.
		String pct = total == 0 ? "0%" : (got * 100 / total) + "%";
		net.minecraft.network.chat.Component progress = net.minecraft.network.chat.Component.translatable("spell_atlas.screen.progress", got, total, pct);
		int titleX, progressX;
		if (night) {
			Glyph.BOOK_OPEN.draw(g, headerR.x() + PAD, headerR.y() + (HEADER_H - Glyph.BOOK_OPEN.height()) / 2, 1, NightTheme.current().link());
			titleX = headerR.x() + PAD + Glyph.BOOK_OPEN.width() + 5;
			// Past the plaque's right padding by 10 px. The badge's roomRight (progressX - 10)
			// then lands exactly on the plaque's inner right edge.
			progressX = (headerR.right() - PAD) + 10; // progress rides the footer below

			// footer band: the progress on the right, the mastery bar on the left
			int fy = footerR.y() + (FOOTER_H - font.lineHeight) / 2 + 1;
			int pw = font.width(progress);
			g.drawString(font, progress, (footerR.right() - PAD) - pw, fy, NightTheme.current().frame(), false);
			int barW = Math.max(10, Math.min(80, footerR.w() - pw - 24));
			int barY = footerR.y() + 4;
			g.fill(footerR.x() + PAD, barY, (footerR.x() + PAD) + barW, barY + 4, BookTheme.slot());
			Bars.fill(g, "atlas:header:" + tab, footerR.x() + PAD, barY, barW, 4, total == 0 ? 0f : (float) got / total, BookTheme.gold());
		}
		else {
			titleX = left + 14;
			progressX = (left + w) - 14 - font.width(progress);
			g.drawString(font, progress, progressX, top + 9, BookTheme.tone(0xFFD8CCE8), false);
			// the mastery bar under the title
			int barX = left + 12, barY = top + 20, barW = w - 24;
			g.fill(barX - 1, barY - 1, barX + barW + 1, barY + 4, 0xFF0E0914);
			g.fill(barX, barY, barX + barW, barY + 3, BookTheme.slot());
			Bars.fill(g, "atlas:header:" + tab, barX, barY, barW, 3, total == 0 ? 0f : (float) got / total, BookTheme.gold());
		}
		BookFx.title(g, font, titleText, titleX, ty, BookTheme.gold(), net.minecraft.Util.getMillis());

		// the daily spell badge, between the title and the progress
		AbstractSpell daily = dailySpell();
		// 0 means no badge this frame. The click handler checks it before using dailyX and dailyY.
		dailyW = 0;
		if (daily == null) return null;

		boolean known = ClientAtlas.knows(daily.getSpellId());
		net.minecraft.network.chat.Component name = known ? daily.getDisplayName(minecraft.player).withStyle(SpellCard.rarity(daily).getChatFormatting()) : net.minecraft.network.chat.Component.literal("???").withStyle(net.minecraft.ChatFormatting.GRAY);
		net.minecraft.network.chat.Component mult = net.minecraft.network.chat.Component.literal(" x" + ClientAtlas.dailyMultiplier()).withStyle(net.minecraft.ChatFormatting.GOLD);
		// the longest form that fits wins: full line, name with multiplier, multiplier alone,
		// or no badge at all
		int roomLeft = titleX + font.width(title) + 12;
		// roomRight also fixes dailyX below, so the badge and the progress never overlap.
		int roomRight = progressX - 10;
		int room = roomRight - roomLeft;
		net.minecraft.network.chat.Component text = null;
		for (net.minecraft.network.chat.Component c : List.of(net.minecraft.network.chat.Component.translatable("spell_atlas.daily.header", name, ClientAtlas.dailyMultiplier()), net.minecraft.network.chat.Component.empty().append(name).append(mult), mult))
			if (font.width(c) + 13 <= room) {
				text = c;
				break;
			}
		if (text == null) return null;
		dailyW = font.width(text) + 13;
		// flush to the right edge, derived from the same room, never an independent number
		dailyX = roomRight - dailyW;

		boolean hover = inside(mouseX, mouseY, dailyX, dailyY, dailyW, 11);
		if (hover) g.fill(dailyX - 2, dailyY, dailyX + dailyW + 1, dailyY + 11, BookTheme.hover());
		// an unknown daily spell's icon is drawn dark
		if (!known)
			com.mojang.blaze3d.systems.RenderSystem.setShaderColor(0.12f, 0.1f, 0.16f, 1f);
		// A 16×16 icon drawn into a 10×10 box.
		g.blit(daily.getSpellIconResource(), dailyX, dailyY + 1, 10, 10, 0, 0, 16, 16, 16, 16);
		// Always reset, since the unknown branch above darkened the shader.
		com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1, 1, 1, 1);
		g.drawString(font, text, dailyX + 13, ty, BookTheme.gold(), false);

		if (hover) return List.of(net.minecraft.network.chat.Component.translatable("spell_atlas.daily.title").withStyle(net.minecraft.ChatFormatting.GOLD), known ? name : net.minecraft.network.chat.Component.translatable("spell_atlas.daily.unknown", Names.school(daily.getSchoolType())), net.minecraft.network.chat.Component.translatable("spell_atlas.daily.tip", ClientAtlas.dailyMultiplier()).withStyle(net.minecraft.ChatFormatting.GRAY));
		return null;
	}

	/** Draws the icon a guide page names for itself: a texture, falling back to the chronicle
	 * item if it cannot be drawn, otherwise an item id. True if something was drawn. */
	private boolean pageIcon(GuiGraphics g, String icon, int y) {
		// A texture that fails to draw falls back to the chronicle item, so texture icons still
		// get a picture.
		if (PageIcons.isTexture(icon)) return PageIcons.blit(g, icon, listX + 3, y) || listIcon(g, ItemIcons.stack("irons_spellbooks:chronicle"), y);
		return listIcon(g, ItemIcons.stack(icon), y);
	}

	/** Draws a 16px icon scaled to the row, true if something was there to draw. */
	private boolean listIcon(GuiGraphics g, net.minecraft.world.item.ItemStack icon, int y) {
		if (icon == null || icon.isEmpty()) return false;
		g.pose().pushPose();
		g.pose().translate(listX + 3, y + 1, 0);
		// 0.625 turns a 16 px item into 10 px, which fits a 12 px row with the 1 px offset above.
		g.pose().scale(0.625f, 0.625f, 1);
		g.renderItem(icon, 0, 0);
		g.pose().popPose();
		return true;
	}

	private static final Map<SchoolType, net.minecraft.world.item.ItemStack> SCHOOL_ICONS = new HashMap<>();

	/** The item that stands for a school: its rune item if there is one, else the first item in
	 * its focus tag. */
	static net.minecraft.world.item.ItemStack schoolIcon(SchoolType school) {
		if (school == null) return net.minecraft.world.item.ItemStack.EMPTY;
		// Cached per school for the life of the game. An empty result is cached too, so a school
		// with neither a rune nor a tagged focus item is looked up only once.
		return SCHOOL_ICONS.computeIfAbsent(school, s -> {
			// a rune item named after the school
			net.minecraft.resources.ResourceLocation rune = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("irons_spellbooks", s.getId().getPath() + "_rune");
			if (net.minecraft.core.registries.BuiltInRegistries.ITEM.containsKey(rune)) return new net.minecraft.world.item.ItemStack(net.minecraft.core.registries.BuiltInRegistries.ITEM.get(rune));
			// The first item the focus tag yields, if any.
			for (net.minecraft.core.Holder<net.minecraft.world.item.Item> holder : net.minecraft.core.registries.BuiltInRegistries.ITEM.getTagOrEmpty(s.getFocus())) return new net.minecraft.world.item.ItemStack(holder);
			return net.minecraft.world.item.ItemStack.EMPTY;
		});
	}

	private List<net.minecraft.network.chat.Component> renderList(GuiGraphics g, int mouseX, int mouseY) {
		if (tab == Tab.SETTINGS || tab == Tab.SHEET) return null; // these tabs have no list
		List<Row> list = currentRows();
		// The scroll limit is how far the rows overhang the visible list.
		listSmooth().clamp(contentHeight() - listHeight());
		int scroll = listSmooth().update();

		List<net.minecraft.network.chat.Component> tooltip = null;
		g.enableScissor(listX, listTop(), listX + listW, listTop() + listHeight());
		int y = listTop() - scroll;
		boolean inList = inside(mouseX, mouseY, listX, listTop(), listW, listHeight());

		int active = pageTab() ? pageSelected(tab) : tab == Tab.SPELLS ? selected : -1;
		for (int idx = 0; idx < list.size(); idx++) {
			Row r = list.get(idx);
			int rh = rowHeight(r);
			// Rows wholly outside the scissor are skipped but still advance y, so the rows below
			// stay in place.
			if (y + rh < listTop() || y > listTop() + listHeight()) {
				y += rh;
				continue;
			}

			boolean hover = inList && mouseY >= y && mouseY < y + rh;
			boolean isActive = idx == active;

			switch (r.kind()) {
				case ALL ->
				{
					g.fill(listX + 1, y + 1, listX + listW - 1, y + rh - 2, isActive ? BookTheme.selected() : hover ? BookTheme.hover() : BookTheme.box());
					g.renderOutline(listX + 1, y + 1, listW - 2, rh - 3, isActive ? BookTheme.gold() : BookTheme.line());
					g.drawString(font, r.name(), listX + 5, y + 5, BookTheme.gold(), false);
					String count = known(r.spells()) + "/" + r.spells().size();
					g.drawString(font, count, listX + listW - 5 - font.width(count), y + 5, BookTheme.text(), false);
				}
				case HEADER ->
				{
					List<FormattedCharSequence> lines = headerLines(r);
					for (int i = 0; i < lines.size(); i++) g.drawString(font, lines.get(i), listX + 3, y + 3 + i * 9, r.colour(), false);
					g.fill(listX + 2, y + rh - 2, listX + listW - 2, y + rh - 1, BookTheme.line());
				}
				case SCHOOL ->
				{
					if (isActive) g.fill(listX, y, listX + listW, y + rh, BookTheme.selected());
					else if (hover) g.fill(listX, y, listX + listW, y + rh, BookTheme.hover());
					int size = r.spells().size();
					int got = known(r.spells());
					String count = got + "/" + size;
					boolean done = size > 0 && got == size;

					// long names get cut rather than spill over the counter
					int room = listW - font.width(count) - 14;
					String name = r.name().getString();
					if (font.width(name) > room) name = font.plainSubstrByWidth(name, room - font.width("..")) + "..";

					// the school's rune or focus as its icon
					int nx = listIcon(g, schoolIcon(r.school()), y) ? listX + 16 : listX + 8;
					g.drawString(font, name, nx, y + 2, size == 0 ? BookTheme.empty() : r.colour(), false);
					g.drawString(font, count, listX + listW - 4 - font.width(count), y + 2, done ? BookTheme.gold() : size == 0 ? BookTheme.empty() : BookTheme.dim(), false);
					if (hover) {
						tooltip = new ArrayList<>(List.of(r.name().copy().withColor(r.colour() & 0xFFFFFF), net.minecraft.network.chat.Component.literal(Names.mod(r.mod())).withStyle(net.minecraft.ChatFormatting.BLUE, net.minecraft.ChatFormatting.ITALIC)));
						if (size == 0) tooltip.add(net.minecraft.network.chat.Component.translatable("spell_atlas.screen.empty_school").withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
						tooltip.add(net.minecraft.network.chat.Component.translatable("spell_atlas.screen.school_page").withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
					}
				}
				case PAGE ->
				{
					if (isActive) g.fill(listX, y, listX + listW, y + rh, BookTheme.selected());
					else if (hover) g.fill(listX, y, listX + listW, y + rh, BookTheme.hover());
					// a gear set page shows how many of its pieces the player wears, green once complete
					int[] gear = wornGear(r.page());
					String count = gear == null ? "" : gear[0] + "/" + gear[1];
					int room = listW - 12 - (count.isEmpty() ? 0 : font.width(count) + 4);
					String name = r.name().getString();
					if (font.width(name) > room) {
						name = font.plainSubstrByWidth(name, room - 2 - font.width("..")) + "..";
						if (hover) tooltip = List.of(r.name());
					}
					// The icon takes 9 px more than the plain indent. Pages without an icon, or
					// with one that fails to draw, start at listX + 8.
					int nx = r.page() != null && r.page().icon() != null && pageIcon(g, r.page().icon(), y) ? listX + 17 : listX + 8;
					g.drawString(font, name, nx, y + 2, isActive ? BookTheme.gold() : r.colour(), false);
					if (gear != null) {
						g.drawString(font, count, listX + listW - 4 - font.width(count), y + 2, gear[0] >= gear[1] ? BookTheme.green() : BookTheme.gold(), false);
						if (hover) tooltip = new ArrayList<>(List.of(r.name(), net.minecraft.network.chat.Component.translatable("spell_atlas.set.worn", gear[0], gear[1]).withStyle(net.minecraft.ChatFormatting.GOLD)));
					}
				}
			}
			y += rh;
		}
		g.disableScissor();

		int content = contentHeight();
		if (content > listHeight()) {
			// The thumb is sized by the visible share with a 12 px minimum. For example, 100 px
			// shown of 400 gives 25 px. A scroll of 150 then puts it at 75 * 150 / 300 = 37 px
			// down.
			int barH = Math.max(12, listHeight() * listHeight() / content);
			// Max(1) keeps the division defined, although this branch only runs when content
			// exceeds the list height.
			int barY = listTop() + (listHeight() - barH) * scroll / Math.max(1, content - listHeight());
			g.fill(listX + listW + 1, barY, listX + listW + 3, barY + barH, BookTheme.line());
		}
		return tooltip;
	}

	private void setTab(Tab t) {
		// The page sound plays only for a real change. Re-selecting the same tab still resets the
		// card, dropdowns and requests below.
		if (t != tab) sound(1f);
		tab = t;
		// Every tab change is remembered for the next opening.
		lastTab = t;
		// keep the bookmarks and the night pills in step with the tab, whatever changed it
		if (nav != null) {
			nav.select(tocShown.indexOf(t));
			if (pills != null && BookTheme.night()) buildPills();
		}
		closeCard();
		// the search field hides off the spell tab, so it gives up the keyboard with it
		if (!filtersShown() && getFocused() == searchBox) setFocused(null);
		compare = null;
		comparePick = null;
		for (Dropdown d : grid.dropdowns()) d.close();
		ranking.titleDrop.close();
		settings.stopListening();
		// fresh numbers each time the tab opens
		if (t == Tab.RANKING) PacketDistributor.sendToServer(dev.zendera.spellatlas.AtlasPayloads.RankingRequest.INSTANCE);
		else if (t == Tab.STATS) PacketDistributor.sendToServer(dev.zendera.spellatlas.AtlasPayloads.StatsRequest.INSTANCE);
		// a page tab opens on top, not on whatever the reader left it
		if (PAGE_TABS.contains(t) && guide != null) guide.resetScroll();
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		if (failure != null) {
			// Any click while the error shows only dismisses it. The next frame renders the book
			// again.
			failure = null;
			return true;
		}
		try {
			return click(mouseX, mouseY, button);
		} catch (RuntimeException | StackOverflowError e) {
			fail(e);
			return true;
		}
	}

	private boolean click(double mouseX, double mouseY, int button) {
		Dropdown open = openDropdown();
		if (open != null) {
			open.click(mouseX, mouseY);
			return true;
		}

		// the hub tabs on the night frame
		if (hubTabs != null && BookTheme.night() && hubTabs.mouseClicked(mouseX, mouseY, button)) return true;
		// the ranking and sheet panels handle their own clicks first
		if (tab == Tab.RANKING && ranking.click(mouseX, mouseY)) return true;
		if (tab == Tab.SHEET && sheet.click(mouseX, mouseY)) return true;

		if (filtersShown() && card == null && comparePick == null) for (Dropdown d : grid.dropdowns()) if (d.click(mouseX, mouseY)) {
			setFocused(null);
			return true;
		}

		// other mods' bookmarks, above everything the book itself owns: their panels open from
		// here
		for (int i = 0; i < LINKS.size(); i++) {
			int[] p = linkPos(i);
			if (inside(mouseX, mouseY, p[0], p[1], 18, 18)) {
				LINKS.get(i).open().run();
				return true;
			}
		}
		// the builds authoring row, before the tab and list hit tests stake a claim
		if (opsClick(mouseX, mouseY)) return true;

		int tocRow = BookTheme.night() ? nav.at(mouseX, mouseY, tocShown.indexOf(tab)) : toc.at(mouseX, mouseY);
		if (tocRow >= 0) {
			setTab(tocShown.get(tocRow));
			return true;
		}

		// the daily spell badge opens its spell
		AbstractSpell daily = dailySpell();
		if (daily != null && dailyW > 0 && inside(mouseX, mouseY, dailyX, dailyY - 1, dailyW, 13)) {
			showSpell(daily);
			return true;
		}

		// the settings page handles every click on its own, the night pills aside
		if (tab == Tab.SETTINGS) {
			setFocused(null);
			return settings.click(mouseX, mouseY, button) || super.mouseClicked(mouseX, mouseY, button);
		}

		// the sheet covers the list area, so the list takes no clicks there
		if (tab != Tab.SHEET && inside(mouseX, mouseY, listX, listTop(), listW, listHeight())) {
			int idx = rowAt(mouseY);
			List<Row> list = currentRows();
			// Headers take no clicks. Their row index still counts for rowAt.
			if (idx >= 0 && list.get(idx).selectable()) {
				Row row = list.get(idx);
				if (pageTab()) {
					// Page rows are selected by their index in the tab's full list, headers
					// included.
					pageSel.put(tab, idx);
					guide.resetScroll();
				}
				else // right click opens the school's guide page
					if (button == 1 && row.school() != null) {
						setTab(Tab.GUIDE);
						selectPage(GuidePanel.schoolPage(row.school()));
					}
					else {
						selected = idx;
						grid.reset();
						closeCard();
						compare = null;
						// picking a school from another tab goes to the spell grid
						if (tab != Tab.SPELLS) setTab(Tab.SPELLS);
					}
				return true;
			}
		}

		// The ops row at the pane's bottom is left out of this box. Its clicks were handled
		// earlier.
		if (inside(mouseX, mouseY, paneX, paneY, paneW, paneH - opsPaneReserve()) && minecraft.player != null) if (pageTab()) {
			if (guide.treePress(mouseX, mouseY, button) || guide.click(mouseX, mouseY, button)) return true;
		} else if (spellTab() && spellsClick(mouseX, mouseY, button)) return true;
		return super.mouseClicked(mouseX, mouseY, button);
	}

	@Override
	public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
		if (pageTab() && guide.treeDrag(mouseX, mouseY, dragX, dragY)) return true;
		return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
	}

	@Override
	public boolean mouseReleased(double mouseX, double mouseY, int button) {
		if (pageTab() && guide.treeRelease(mouseX, mouseY, button)) return true;
		return super.mouseReleased(mouseX, mouseY, button);
	}

	private boolean spellsClick(double mouseX, double mouseY, int button) {
		Row row = rows.get(selected);
		int cardY = cardY();
		if (compare != null && mouseY >= cardY) {
			if (compare.click(mouseX, mouseY)) compare = null;
			return true;
		}
		// the note field eats its own clicks, but only while it is actually on screen, hidden
		// widgets keep a rect from their last visible position
		if (card != null && noteBox.visible && noteBox.isMouseOver(mouseX, mouseY)) return super.mouseClicked(mouseX, mouseY, button);
		if (card != null && mouseY >= cardY) {
			setFocused(null);
			// slot icons take their clicks before the card's buttons
			if (icons.click(mouseX, mouseY, button)) return true;
			switch (card.click(mouseX, mouseY)) {
				case CLOSE -> closeCard();
				case PERK, STUDY -> sound(1.15f);
				case COMPARE ->
				{
					// remember this spell, the second one is picked from the grid
					AbstractSpell pick = card.spell();
					if (tab == Tab.BOOK) {
						setTab(Tab.SPELLS);
						// Compare picks come from the grid, so the book jumps to the "all spells"
						// row.
						selected = 0;
						grid.reset();
					}
					closeCard();
					comparePick = pick;
				}
				default ->
				{
				}
			}
			return true;
		}

		if (tab == Tab.BOOK) return book.click(mouseX, mouseY, this::openCard) || icons.click(mouseX, mouseY, button);
		if (mouseY < gridY) return false;
		setFocused(null);
		AbstractSpell clicked = grid.spellAt(row.spells(), mouseX, mouseY);
		if (clicked != null && ClientAtlas.knows(clicked.getSpellId())) {
			if (comparePick != null) {
				// Clicking the spell already being compared does nothing and keeps the pick.
				if (clicked != comparePick) {
					compare = new CompareCard(comparePick, clicked);
					comparePick = null;
					sound(1.3f);
				}
			} else if (hasShiftDown()) // shift click shares the spell
				PacketDistributor.sendToServer(new dev.zendera.spellatlas.AtlasPayloads.Share(clicked.getSpellId()));
			else openCard(clicked);
			return true;
		}
		return false;
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		try {
			return scrolled(mouseX, mouseY, scrollY);
		} catch (RuntimeException | StackOverflowError e) {
			fail(e);
			return true;
		}
	}

	private boolean scrolled(double mouseX, double mouseY, double scrollY) {
		Dropdown open = openDropdown();
		if (open != null) {
			open.scroll(mouseX, mouseY, scrollY);
			return true;
		}

		if (!BookTheme.night() && toc.scroll(mouseX, mouseY, scrollY)) return true;

		// Wheel up (positive) gives -1, scrolling towards the top.
		int step = -(int) Math.signum(scrollY);
		if (tab == Tab.SETTINGS) return settings.scroll(step);

		if (tab == Tab.SHEET) {
			sheet.scroll(step);
			return true;
		}

		// The else branches after spellTab() bind to the inner if, so compare, card, book and grid
		// scrolling all happen only on the spell and book tabs. Tabs such as ranking take no pane
		// scroll here. List scrolling moves 24 px per notch (ROW_H * 2) anywhere left of the
		// spine.
		if (mouseX < listX + listW + 4) listSmooth().target(listSmooth().target() + step * ROW_H * 2);
		else if (pageTab()) {
			// the tree view takes the wheel while the pointer is over it
			if (!guide.treeWheel(mouseX, mouseY, scrollY)) guide.scroll(step * 20);
		}
		else if (tab == Tab.STATS) stats.scroll(step);
		else if (tab == Tab.SHEET) sheet.scroll(step);
		else if (spellTab()) if (compare != null) compare.step(-step);
		else if (card != null) {
			// a page scrolls first, at its end the spell waits, holding shift keeps the old quick
			// jump
			if (hasShiftDown() || !card.scroll(step * 12)) card.step(-step);
		} else if (tab == Tab.BOOK) book.scroll(step * 21);
		else grid.scroll(step);
		return true;
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		// the settings page takes keys first, for key binding capture
		if (tab == Tab.SETTINGS && settings.key(keyCode, scanCode)) return true;
		// the open key closes, but never out of a text field mid word, N typed into search is an
		// n
		if (AtlasClientEvents.OPEN_KEY.matches(keyCode, scanCode) && !(getFocused() instanceof EditBox box && box.isFocused())) {
			onClose();
			return true;
		}
		// 256 is GLFW's Escape. Each press closes one layer: dropdown, compare, compare pick,
		// card. Only then does the screen itself close.
		if (keyCode == 256) {
			Dropdown open = openDropdown();
			if (open != null) {
				open.close();
				return true;
			}
			if (compare != null) {
				compare = null;
				return true;
			}
			if (comparePick != null) {
				comparePick = null;
				return true;
			}
			if (card != null) {
				closeCard();
				return true;
			}
		}

		return super.keyPressed(keyCode, scanCode, modifiers);
	}

	@Override
	public void onClose() {
		// The factory methods pass a null parent, so closing those returns straight to the game.
		net.minecraft.client.Minecraft.getInstance().setScreen(parent);
	}

	@Override
	public boolean isPauseScreen() {
		// The game keeps running behind the atlas.
		return false;
	}
}
