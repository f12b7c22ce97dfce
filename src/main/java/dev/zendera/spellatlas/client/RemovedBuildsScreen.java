/*
 * Shows the ids from ClientAtlas.hiddenPages() as a scrolling list, each row labelled with its
 * book heading and given a restore button that sends a HideBuild payload carrying the id, an empty
 * list and false. The panel layout is computed in init and reused by render. Each frame, render
 * redraws everything and rebuilds the list of clickable rectangles that mouseClicked tests.
 * Headings are looked up again only when ClientAtlas.setsVersion() changes, and closing returns to
 * the screen this one was opened from.
 */
package dev.zendera.spellatlas.client;

import dev.zendera.spellatlas.AtlasPayloads;
import dev.zendera.spellatlas.ClientAtlas;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Lists the pages that have been hidden from the guidebook and
 * offers to restore each one.
 */
final class RemovedBuildsScreen extends Screen {

	/**
	 * Row height, which holds the heading line at y+2 and the id line at y+11.
	 */
	private static final int ROW_H = 21;
	private static final int BTN_H = 13;

	private static final ResourceLocation FRAME =
			ResourceLocation.fromNamespaceAndPath("spell_atlas", "book_frame");
	private static final ResourceLocation PAGE =
			ResourceLocation.fromNamespaceAndPath("spell_atlas", "book_page");

	private final Screen parent;

	/** Page id → its heading in the book, for labelling the rows. */
	private Map<String, String> titles = Map.of();
	/**
	 * Starts at -1 so the first render loads the headings, unless setsVersion() itself returns -1.
	 */
	private int seenVersion = -1;

	/**
	 * The outer panel, then the inner viewport where rows are drawn and clipped; init sets both.
	 */
	private int px, py, pw, ph;
	private int vx, vy, vw, vh;
	/**
	 * Index of the first visible row; mouseScrolled can push it out of range, and render clamps it
	 * again before drawing.
	 */
	private int scroll;

	private record Hit(int x, int y, int w, int h, Runnable action) { }

	private final List<Hit> hits = new ArrayList<>();

	RemovedBuildsScreen(Screen parent) {
		super(Component.translatable("spell_atlas.build.removed.title"));
		this.parent = parent;
	}

	@Override
	protected void init() {
		// The panel is capped at 340x260 and keeps a 4px margin per side on small windows; at full
		// size vh is 260-24-30 = 206, leaving room for the heading above and the back button
		// below.
		pw = Math.min(340, width - 8);
		ph = Math.min(260, height - 8);
		px = (width - pw) / 2;
		py = (height - ph) / 2;
		vx = px + 12;
		vy = py + 24;
		vw = pw - 24;
		vh = ph - 24 - 30;
	}

	private static boolean inside(double mx, double my, int x, int y, int w, int h) {
		return mx >= x && mx < x + w && my >= y && my < y + h;
	}

	/**
	 * Draws the button and records its hit area, so it must run after hits.clear() in the same
	 * frame.
	 */
	private void button(GuiGraphics g, Component label, int x, int y, int w, int h,
	                    int mx, int my, Runnable action) {
		boolean hover = inside(mx, my, x, y, w, h);
		g.fill(x, y, x + w, y + h, hover ? BookTheme.selected() : BookTheme.slot());
		g.renderOutline(x, y, w, h, hover ? BookTheme.gold() : BookTheme.line());
		g.drawString(font, label,
				x + (w - font.width(label)) / 2, y + (h - 8) / 2, BookTheme.text(), false);
		hits.add(new Hit(x, y, w, h, action));
	}

	@Override
	public void render(GuiGraphics g, int mx, int my, float pt) {
		super.render(g, mx, my, pt);

		if (seenVersion != ClientAtlas.setsVersion()) {
			seenVersion = ClientAtlas.setsVersion();
			titles = Guide.titlesOf(ClientAtlas.hiddenPages());
		}

		hits.clear();

		g.blitSprite(FRAME, px, py, pw, ph);
		g.blitSprite(PAGE, vx - 4, vy - 4, vw + 8, vh + 8);
		g.drawString(font,
				Component.translatable("spell_atlas.build.removed.heading",
						ClientAtlas.hiddenPages().size()),
				px + 14, py + 9, BookTheme.gold(), false);

		List<String> ids = ClientAtlas.hiddenPages();
		// With vh 206, rows = 206/21 = 9; with 12 ids, scroll is limited to 0..3.
		int rows = Math.max(1, vh / ROW_H);
		scroll = Mth.clamp(scroll, 0, Math.max(0, ids.size() - rows));

		g.enableScissor(vx, vy, vx + vw, vy + vh);
		if (ids.isEmpty()) {
			g.drawString(font, Component.translatable("spell_atlas.build.removed.none"),
					vx + 2, vy + 4, BookTheme.dim(), false);
		}
		Component restore = Component.translatable("spell_atlas.build.removed.restore");
		int rw = font.width(restore) + 10;

		for (int i = 0; i < rows && scroll + i < ids.size(); i++) {
			String id = ids.get(scroll + i);
			int y = vy + i * ROW_H;
			if (i % 2 == 0) {
				g.fill(vx, y, vx + vw, y + ROW_H, 0x20FFFFFF);
			}

			// Text width left after the button and its padding; longer names are cut to fit.
			int room = vw - rw - 12;
			String name = titles.getOrDefault(id, id);
			g.drawString(font, font.plainSubstrByWidth(name, room),
					vx + 4, y + 2, BookTheme.text(), false);
			g.drawString(font, font.plainSubstrByWidth(id, room),
					vx + 4, y + 11, BookTheme.dim(), false);

			// The lambda captures this row's id, so each button restores only its own page.
			button(g, restore, vx + vw - rw - 4, y + 2, rw, BTN_H, mx, my,
					() -> PacketDistributor.sendToServer(
							new AtlasPayloads.HideBuild(id, List.of(), false)));
		}
		g.disableScissor();

		if (ids.size() > rows) {
			// With vh 206, 9 rows and 12 ids, the bar is 206*9/12 = 154 tall; at scroll 3, barY =
			// vy + 52*3/3, so the bar ends at the viewport bottom.
			int barH = Math.max(12, vh * rows / ids.size());
			int barY = vy + (vh - barH) * scroll / Math.max(1, ids.size() - rows);
			g.fill(vx + vw + 1, barY, vx + vw + 3, barY + barH, BookTheme.line());
		}

		Component back = Component.translatable("spell_atlas.build.editor.back");
		int bw = font.width(back) + 10;
		button(g, back, px + pw - 12 - bw, py + ph - 24, bw, 15, mx, my, this::onClose);
	}

	@Override
	public boolean mouseClicked(double mx, double my, int button) {
		// The first matching rectangle wins and consumes the click.
		for (Hit h : hits) {
			if (inside(mx, my, h.x(), h.y(), h.w(), h.h())) {
				Minecraft.getInstance().getSoundManager().play(
						SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
				h.action().run();
				return true;
			}
		}
		return super.mouseClicked(mx, my, button);
	}

	@Override
	public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
		// One row per wheel notch; scrolling up moves toward the start of the list.
		scroll -= (int) Math.signum(scrollY);
		return true;
	}

	@Override
	public void onClose() {
		minecraft.setScreen(parent);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}
}
