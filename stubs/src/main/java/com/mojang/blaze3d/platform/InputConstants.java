// Stand-in for Mojang's Blaze3D (com.mojang.blaze3d.platform), not served by any registry: GLFW key codes and the Key values key mappings are bound to.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;

public class InputConstants {
    public static final int KEY_0 = 48;
    public static final int KEY_1 = 49;
    public static final int KEY_9 = 57;
    public static final int KEY_A = 65;
    public static final int KEY_C = 67;
    public static final int KEY_E = 69;
    public static final int KEY_G = 71;
    public static final int KEY_V = 86;
    public static final int KEY_X = 88;
    public static final int KEY_Z = 90;
    public static final int KEY_SPACE = 32;
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_RETURN = 257;
    public static final int KEY_TAB = 258;
    public static final int KEY_BACKSPACE = 259;
    public static final int KEY_DELETE = 261;
    public static final int KEY_RIGHT = 262;
    public static final int KEY_LEFT = 263;
    public static final int KEY_DOWN = 264;
    public static final int KEY_UP = 265;
    public static final int KEY_PAGEUP = 266;
    public static final int KEY_PAGEDOWN = 267;
    public static final int KEY_HOME = 268;
    public static final int KEY_END = 269;
    public static final int KEY_F1 = 290;
    public static final int KEY_NUMPADENTER = 335;
    public static final int KEY_LSHIFT = 340;
    public static final int KEY_LCONTROL = 341;
    public static final int KEY_LALT = 342;
    public static final int KEY_RSHIFT = 344;
    public static final int KEY_RCONTROL = 345;
    public static final int KEY_RALT = 346;
    public static final int MOUSE_BUTTON_LEFT = 0;
    public static final int MOUSE_BUTTON_RIGHT = 1;
    public static final int MOUSE_BUTTON_MIDDLE = 2;
    public static final int PRESS = 1;
    public static final int RELEASE = 0;
    public static final int REPEAT = 2;

    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    /** Key codes held down now, as the keyboard handler saw them. */
    private static final Set<Integer> DOWN = new HashSet<>();

    private InputConstants() {
    }

    public static Key getKey(int keyCode, int scanCode) {
        return keyCode == -1 ? Type.SCANCODE.getOrCreate(scanCode) : Type.KEYSYM.getOrCreate(keyCode);
    }

    /**
     * Unlike Minecraft, which registers every named key up front and throws
     * IllegalArgumentException for an unknown name, this stub finds only keys already made through
     * getOrCreate. It rebuilds single-letter or single-digit keyboard names and numbered mouse
     * names, and gives UNKNOWN for anything else, such as "key.keyboard.space" before that key was
     * ever created.
     */
    public static Key getKey(String name) {
        for (Type type : Type.values()) {
            for (Key key : type.map.values()) {
                if (key.getName().equals(name)) {
                    return key;
                }
            }
        }
        if (name.startsWith("key.keyboard.") && name.length() == 14) {
            return Type.KEYSYM.getOrCreate(Character.toUpperCase(name.charAt(13)));
        }
        if (name.startsWith("key.mouse.")) {
            try {
                return Type.MOUSE.getOrCreate(Integer.parseInt(name.substring(10)) - 1);
            } catch (NumberFormatException ignored) {
                // Falls through to UNKNOWN.
            }
        }
        return UNKNOWN;
    }

    /** Whether the key is held down; the window handle is ignored (there is one window). */
    public static boolean isKeyDown(long window, int keyCode) {
        // Minecraft asks GLFW for the live state of the window's key; here the answer comes only
        // from what setDown recorded, so a key counts as down only between its setDown calls.
        return DOWN.contains(keyCode);
    }

    /** Called by the keyboard handler on every press and release. */
    public static void setDown(int keyCode, boolean down) {
        if (down) {
            DOWN.add(keyCode);
        } else {
            DOWN.remove(keyCode);
        }
    }

    public enum Type {
        KEYSYM("key.keyboard"),
        SCANCODE("scancode"),
        MOUSE("key.mouse");

        private final String defaultPrefix;
        private final Map<Integer, Key> map = new HashMap<>();

        Type(String defaultPrefix) {
            this.defaultPrefix = defaultPrefix;
        }

        public Key getOrCreate(int value) {
            return this.map.computeIfAbsent(value, v -> new Key(this.name(v), this, v));
        }

        private String name(int value) {
            if (value == -1) {
                return "key.keyboard.unknown";
            }
            if (this == MOUSE) {
                return switch (value) {
                    case MOUSE_BUTTON_LEFT -> "key.mouse.left";
                    case MOUSE_BUTTON_RIGHT -> "key.mouse.right";
                    case MOUSE_BUTTON_MIDDLE -> "key.mouse.middle";
                    default -> "key.mouse." + (value + 1);
                };
            }
            if (this == SCANCODE) {
                return "scancode." + value;
            }
            if (value >= KEY_A && value <= KEY_Z || value >= KEY_0 && value <= KEY_9) {
                return this.defaultPrefix + "." + Character.toLowerCase((char) value);
            }
            String special = switch (value) {
                case KEY_SPACE -> "space";
                case KEY_ESCAPE -> "escape";
                case KEY_RETURN -> "enter";
                case KEY_TAB -> "tab";
                case KEY_BACKSPACE -> "backspace";
                case KEY_DELETE -> "delete";
                case KEY_RIGHT -> "right";
                case KEY_LEFT -> "left";
                case KEY_DOWN -> "down";
                case KEY_UP -> "up";
                case KEY_PAGEUP -> "page.up";
                case KEY_PAGEDOWN -> "page.down";
                case KEY_HOME -> "home";
                case KEY_END -> "end";
                case KEY_NUMPADENTER -> "keypad.enter";
                case KEY_LSHIFT -> "left.shift";
                case KEY_LCONTROL -> "left.control";
                case KEY_LALT -> "left.alt";
                case KEY_RSHIFT -> "right.shift";
                case KEY_RCONTROL -> "right.control";
                case KEY_RALT -> "right.alt";
                default -> value >= KEY_F1 && value < KEY_F1 + 25 ? "f" + (value - KEY_F1 + 1) : null;
            };
            return this.defaultPrefix + "." + (special != null ? special : "code" + value);
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return this.type;
        }

        public int getValue() {
            return this.value;
        }

        public String getName() {
            return this.name;
        }

        /** The key's lang entry, or the key's own short name ("G", "Left Button") when the Language lacks it. */
        public Component getDisplayName() {
            String last = this.name.substring(this.name.lastIndexOf('.') + 1);
            String fallback = last.length() == 1 ? last.toUpperCase(Locale.ROOT)
                    : Character.toUpperCase(last.charAt(0)) + last.substring(1);
            if (this.type == Type.MOUSE && this.value <= MOUSE_BUTTON_MIDDLE) {
                fallback = fallback + " Button";
            } else if (this.type == Type.MOUSE) {
                fallback = "Button " + (this.value + 1);
            }
            return Component.translatableWithFallback(this.name, fallback);
        }

        @Override
        public String toString() {
            return this.name;
        }
    }
}
