// Stand-in for Minecraft's client (net.minecraft.client.gui), not served by any registry: splits styled text into lines by the Font's metrics.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class StringSplitter {
    private final Font font;

    StringSplitter(Font font) {
        this.font = font;
    }

    /** The word-wrapped lines of the text, each keeping its styles, the given style beneath them. */
    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) {
        List<Font.Run> runs = new ArrayList<>();
        for (Font.Run run : Font.runs(text)) {
            runs.add(new Font.Run(run.style().applyTo(style), run.text()));
        }
        List<FormattedText> lines = new ArrayList<>();
        for (Font.Line line : Font.wrap(runs, maxWidth)) {
            lines.add(line.asText());
        }
        return lines;
    }

}
