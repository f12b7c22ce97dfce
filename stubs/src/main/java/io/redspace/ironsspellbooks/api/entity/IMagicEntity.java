// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks), not served by any registry: marks an entity that casts spells.
package io.redspace.ironsspellbooks.api.entity;

public interface IMagicEntity {
}
