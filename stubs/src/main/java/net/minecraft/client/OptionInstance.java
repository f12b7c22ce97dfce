// Stand-in for Minecraft's client (net.minecraft.client), not served by any registry: one option value.
package net.minecraft.client;

public final class OptionInstance<T> {
    private final String key;
    private T value;

    public OptionInstance(String key, T initialValue) {
        this.key = key;
        this.value = initialValue;
    }

    public T get() {
        return this.value;
    }

    public void set(T value) {
        this.value = value;
    }

    public String getKey() {
        return this.key;
    }
}
