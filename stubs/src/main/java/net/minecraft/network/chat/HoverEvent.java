// Stand-in for Minecraft's text (net.minecraft.network.chat), not served by any registry: what hovering over a piece of chat shows.
package net.minecraft.network.chat;

import java.util.Objects;

import javax.annotation.Nullable;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    public Action<?> getAction() {
        return this.action;
    }

    /** The value if this event is of that action, else null. */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T getValue(Action<T> action) {
        return this.action == action ? (T) this.value : null;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof HoverEvent e && this.action == e.action && this.value.equals(e.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.action, this.value);
    }

    @Override
    public String toString() {
        return "HoverEvent{action=" + this.action + ", value='" + this.value + "'}";
    }

    /** The kind of hover and the type of value it carries. */
    public static final class Action<T> {
        /** Shows a tooltip of text. */
        public static final Action<Component> SHOW_TEXT = new Action<>("show_text");

        private final String name;

        private Action(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return "<action " + this.name + ">";
        }
    }
}
