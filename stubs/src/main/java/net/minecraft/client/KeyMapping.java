// Stand-in for Minecraft's client (net.minecraft.client), not served by any registry: a named key binding that counts presses and tracks being held.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;

/**
 * Every binding is kept in a table by name and in a table by key that lists all bindings on that
 * key. click and set reach every binding in that key's list. setKey leaves the key table stale
 * until resetMapping rebuilds it.
 */
public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private static final Map<InputConstants.Key, List<KeyMapping>> MAP = new HashMap<>();

    private final String name;
    private final InputConstants.Key defaultKey;
    private final String category;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = type.getOrCreate(keyCode);
        this.defaultKey = this.key;
        this.category = category;
        ALL.put(name, this);
        MAP.computeIfAbsent(this.key, k -> new ArrayList<>()).add(this);
    }

    /** A press of the key: every mapping bound to it counts one click. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : MAP.getOrDefault(key, List.of())) {
            mapping.clickCount++;
        }
    }

    public static void set(InputConstants.Key key, boolean held) {
        for (KeyMapping mapping : MAP.getOrDefault(key, List.of())) {
            mapping.setDown(held);
        }
    }

    public static void releaseAll() {
        for (KeyMapping mapping : ALL.values()) {
            mapping.release();
        }
    }

    /** Rebuilds the key lookup after bindings changed. */
    public static void resetMapping() {
        MAP.clear();
        for (KeyMapping mapping : ALL.values()) {
            MAP.computeIfAbsent(mapping.key, k -> new ArrayList<>()).add(mapping);
        }
    }

    public boolean isDown() {
        return this.isDown;
    }

    public void setDown(boolean value) {
        this.isDown = value;
    }

    /** Takes one counted press, if any. */
    public boolean consumeClick() {
        if (this.clickCount == 0) {
            return false;
        }
        this.clickCount--;
        return true;
    }

    private void release() {
        this.clickCount = 0;
        this.setDown(false);
    }

    public String getName() {
        return this.name;
    }

    public String getCategory() {
        return this.category;
    }

    public InputConstants.Key getKey() {
        return this.key;
    }

    public InputConstants.Key getDefaultKey() {
        return this.defaultKey;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public boolean isDefault() {
        return this.key.equals(this.defaultKey);
    }

    public boolean isUnbound() {
        return this.key.equals(InputConstants.UNKNOWN);
    }

    public boolean matches(int keyCode, int scanCode) {
        return keyCode == InputConstants.UNKNOWN.getValue()
                ? this.key.getType() == InputConstants.Type.SCANCODE && this.key.getValue() == scanCode
                : this.key.getType() == InputConstants.Type.KEYSYM && this.key.getValue() == keyCode;
    }

    public Component getTranslatedKeyMessage() {
        return this.key.getDisplayName();
    }

    public String saveString() {
        return this.key.getName();
    }

    @Override
    public int compareTo(KeyMapping other) {
        // This stub sorts categories by their plain strings and compares names untranslated,
        // unlike the game, which ranks categories by its own category order and compares
        // translated names.
        return this.category.equals(other.category)
                ? this.name.compareTo(other.name) : this.category.compareTo(other.category);
    }
}
