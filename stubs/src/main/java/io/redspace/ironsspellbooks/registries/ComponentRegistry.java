// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks), not served by any registry: the item stack data Iron's adds: the spell container of scrolls and spell books.
package io.redspace.ironsspellbooks.registries;

import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import net.minecraft.core.component.DataComponentType;

public final class ComponentRegistry {
    private ComponentRegistry() {
    }

    public static final DataComponentType<ISpellContainer> SPELL_CONTAINER = DataComponentType.<ISpellContainer>builder().build();
}
