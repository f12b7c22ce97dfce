// Stand-in for Arcane Framework (dev.zendera.arcaneframework), not served by any registry: the codex hub: a window listing the registered books, a search box filtering them; a click opens one.
package dev.zendera.arcaneframework.codex.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import dev.zendera.arcaneframework.codex.CodexHub;
import dev.zendera.arcaneframework.codex.RegisterNativeBooksEvent;
import dev.zendera.arcaneframework.codex.client.ui.CodexFrame;
import dev.zendera.arcaneframework.codex.client.ui.Glyph;

public class CodexHubScreen extends Screen {

    private static final int HEADER_H = 18;
    private static final int SEARCH_H = 12;
    private static final int ROW_H = 16;

    private final List<RegisterNativeBooksEvent.NativeBook> books = new ArrayList<>(CodexHub.books());
    private final List<RegisterNativeBooksEvent.NativeBook> shown = new ArrayList<>(books);
    private Rect frame;
    private EditBox searchBox;

    public CodexHubScreen() {
        super(Component.literal("Codex"));
    }

    @Override
    protected void init() {
        int w = Math.min(width - 20, 240);
        int h = Math.min(height - 20, 16 + HEADER_H + SEARCH_H + Math.max(1, books.size()) * ROW_H);
        frame = new Rect((width - w) / 2, (height - h) / 2, w, h);
        Rect in = CodexFrame.content(frame);
        String search = searchBox == null ? "" : searchBox.getValue();
        searchBox = new EditBox(font, in.x() + 6, in.y() + HEADER_H + 3, in.w() - 12, SEARCH_H, Component.literal("Search"));
        searchBox.setValue(search);
        searchBox.setResponder(this::filter);
        addRenderableWidget(searchBox);
    }

    /** Keeps the books whose title contains the text, ignoring case. */
    private void filter(String text) {
        String needle = text.toLowerCase(Locale.ROOT).strip();
        shown.clear();
        for (var book : books) {
            if (book.title().getString().toLowerCase(Locale.ROOT).contains(needle)) shown.add(book);
        }
    }

    private Rect row(int i) {
        Rect in = CodexFrame.content(frame);
        return new Rect(in.x() + 6, in.y() + HEADER_H + SEARCH_H + 6 + i * ROW_H, in.w() - 12, ROW_H - 2);
    }

    /** The veil, then the window and the book rows; the search box is drawn over them. */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        CodexTheme t = GuiThemes.current();
        CodexFrame.window(g, frame, t, 242);
        Rect in = CodexFrame.content(frame);
        CodexFrame.header(g, new Rect(in.x(), in.y(), in.w(), HEADER_H), t);
        Glyph.BOOKS.draw(g, in.x() + 6, in.y() + (HEADER_H - Glyph.BOOKS.height()) / 2, 1, t.link());
        g.drawString(font, title, in.x() + 20, in.y() + (HEADER_H - font.lineHeight) / 2 + 1, t.title(), false);
        for (int i = 0; i < shown.size(); i++) {
            Rect r = row(i);
            if (r.contains(mouseX, mouseY)) g.fill(r.x(), r.y(), r.right(), r.bottom(), t.rowHover());
            Glyph.BOOK_OPEN.draw(g, r.x() + 2, r.y() + (r.h() - Glyph.BOOK_OPEN.height()) / 2, 1, t.link());
            g.drawString(font, shown.get(i).title(), r.x() + 16, r.y() + (r.h() - font.lineHeight) / 2 + 1, t.text(), false);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (int i = 0; i < shown.size(); i++) {
            if (button == 0 && row(i).contains(mouseX, mouseY)) {
                shown.get(i).open().run();
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }
}
