// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks), not served by any registry: what a cast came from.
package io.redspace.ironsspellbooks.api.spells;

public enum CastSource {
    NONE,
    SPELLBOOK,
    SCROLL,
    SWORD,
    MOB,
    COMMAND
}
