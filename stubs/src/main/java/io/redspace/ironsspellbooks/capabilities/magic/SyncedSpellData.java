// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks), not served by any registry: the casting state a client knows of an entity.
package io.redspace.ironsspellbooks.capabilities.magic;

public class SyncedSpellData {
    /** The stand-in syncs no casting state to clients. */
    public boolean isCasting() {
        return false;
    }
}
