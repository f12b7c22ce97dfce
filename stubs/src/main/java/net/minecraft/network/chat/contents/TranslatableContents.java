// Stand-in for Minecraft's text contents (net.minecraft.network.chat.contents), not served by any registry: a translation key with arguments, resolved through Language.
package net.minecraft.network.chat.contents;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * The text is the key's entry in the current Language (or the fallback, or the key itself when
 * neither is there). In it, %s takes the next argument, %N$s the N-th, and %% is a percent sign.
 * An argument that is a Component keeps its own style; anything else shows as its toString. A
 * template with any other % code, or naming a missing argument, is shown as it stands.
 */
public class TranslatableContents implements ComponentContents {
    private final String key;
    @Nullable
    private final String fallback;
    private final Object[] args;
    @Nullable
    private Language resolvedWith;
    private List<FormattedText> parts = List.of();

    public TranslatableContents(String key, @Nullable String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() {
        return this.key;
    }

    public Object[] getArgs() {
        return this.args;
    }

    /** Splits the template into text and arguments again whenever the Language has been replaced. */
    private List<FormattedText> parts() {
        Language language = Language.getInstance();
        if (language != this.resolvedWith) {
            String template = language.getOrDefault(this.key, this.fallback != null ? this.fallback : this.key);
            List<FormattedText> split = split(template);
            this.parts = split != null ? split : List.of(FormattedText.of(template));
            this.resolvedWith = language;
        }
        return this.parts;
    }

    /** The template cut into literal runs and arguments, or null when it is malformed. */
    @Nullable
    private List<FormattedText> split(String template) {
        List<FormattedText> out = new ArrayList<>();
        StringBuilder run = new StringBuilder();
        int nextArg = 0;
        int i = 0;
        while (i < template.length()) {
            char c = template.charAt(i);
            if (c != '%') {
                run.append(c);
                i++;
                continue;
            }
            int j = i + 1;
            while (j < template.length() && Character.isDigit(template.charAt(j))) {
                j++;
            }
            Integer explicit = null;
            if (j > i + 1) {
                if (j >= template.length() || template.charAt(j) != '$') {
                    return null;
                }
                explicit = Integer.parseInt(template.substring(i + 1, j)) - 1;
                j++;
            }
            if (j >= template.length()) {
                return null;
            }
            char conversion = template.charAt(j);
            if (conversion == '%' && explicit == null) {
                run.append('%');
            } else if (conversion == 's') {
                int index = explicit != null ? explicit : nextArg++;
                if (index < 0 || index >= this.args.length) {
                    return null;
                }
                if (!run.isEmpty()) {
                    out.add(FormattedText.of(run.toString()));
                    run.setLength(0);
                }
                out.add(argument(this.args[index]));
            } else {
                return null;
            }
            i = j + 1;
        }
        if (!run.isEmpty()) {
            out.add(FormattedText.of(run.toString()));
        }
        return out;
    }

    private static FormattedText argument(@Nullable Object arg) {
        return arg instanceof Component component ? component : FormattedText.of(String.valueOf(arg));
    }

    @Override
    public <T> Optional<T> visit(FormattedText.ContentConsumer<T> acceptor) {
        for (FormattedText part : this.parts()) {
            Optional<T> result = part.visit(acceptor);
            if (result.isPresent()) {
                return result;
            }
        }
        return Optional.empty();
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> acceptor, Style style) {
        for (FormattedText part : this.parts()) {
            Optional<T> result = part.visit(acceptor, style);
            if (result.isPresent()) {
                return result;
            }
        }
        return Optional.empty();
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof TranslatableContents t
                && this.key.equals(t.key) && Objects.equals(this.fallback, t.fallback)
                && Arrays.equals(this.args, t.args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.key, this.fallback, Arrays.hashCode(this.args));
    }

    @Override
    public String toString() {
        return "translation{key='" + this.key + "'" + (this.fallback != null ? ", fallback='" + this.fallback + "'" : "")
                + ", args=" + Arrays.toString(this.args) + "}";
    }
}
