/*
 * Gives a school's targeting colour, or a new copy of a fixed fallback when the school or its
 * colour is null, so the shared fallback stays unchanged.
 */
package dev.zendera.spellatlas;

import io.redspace.ironsspellbooks.api.spells.SchoolType;

import org.joml.Vector3f;

public final class SchoolColours {
    private static final Vector3f FALLBACK = new Vector3f(0.6f, 0.4f, 1.0f);

    private SchoolColours() {
    }

    public static Vector3f of(SchoolType school) {
        Vector3f c = school == null ? null : school.getTargetingColor();
        return c == null ? new Vector3f(FALLBACK) : c;
    }
}
