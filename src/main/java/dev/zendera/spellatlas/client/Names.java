package dev.zendera.spellatlas.client;

import io.redspace.ironsspellbooks.api.spells.SchoolType;

import net.minecraft.network.chat.MutableComponent;
import net.neoforged.fml.ModList;

/** The names the book shows for schools and for the mods that add them. */
final class Names {
    private Names() {
    }

    /**
     * The school's display name in the school's colour. A fresh copy on every call: callers
     * recolour it, restyle it or append to it, and the school's own name must stay as it is.
     */
    static MutableComponent school(SchoolType school) {
        // copy() keeps the colour of the display name's style; a school registered without one
        // stays uncoloured, and callers fall back to the theme's text colour.
        return school.getDisplayName().copy();
    }

    /** The display name of the mod with this id, or the id itself when no loaded mod has it. */
    static String mod(String namespace) {
        return ModList.get().getModContainerById(namespace)
                .map(m -> m.getModInfo().getDisplayName()).orElse(namespace);
    }
}
