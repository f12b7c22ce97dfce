// Stand-in for Minecraft's I18n (net.minecraft.client.resources.language), not served by any registry: client-side lookups in the current Language.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

import java.util.IllegalFormatException;

public class I18n {

    private I18n() {
    }

    /** The key's text (the key itself if missing) formatted with String.format and the arguments. */
    public static String get(String key, Object... args) {
        String template = Language.getInstance().getOrDefault(key);
        try {
            return String.format(template, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + template;
        }
    }

    public static boolean exists(String key) {
        return Language.getInstance().has(key);
    }
}
