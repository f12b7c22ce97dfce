// Stand-in for NeoForge 1.21.1 (net.neoforged.neoforge.common.util), not served by any registry: yes, no, or leave it to the game.
package net.neoforged.neoforge.common.util;

public enum TriState {
    TRUE,
    DEFAULT,
    FALSE;

    public boolean isTrue() {
        return this == TRUE;
    }

    public boolean isDefault() {
        return this == DEFAULT;
    }

}
