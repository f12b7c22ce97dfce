package dev.zendera.spellatlas;

import io.redspace.ironsspellbooks.api.spells.SchoolType;

import java.lang.reflect.Field;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;

/**
 * Reads a school's power and resistance attributes from the {@code powerAttribute} and
 * {@code resistanceAttribute} fields of {@code SchoolType} by reflection. Every access is guarded, so
 * missing or unreadable fields yield {@code null} instead of an exception.
 */
public final class SchoolAttributes {
    private SchoolAttributes() {
    }

    private static Field powerField;
    private static Field resistField;
    /**
     * Set before the lookup so a failed lookup is never retried.
     */
    private static boolean reflected;

    /** The school's power attribute, or {@code null} when it can't be read. */
    public static Holder<Attribute> power(SchoolType school) {
        return get(school, true);
    }

    /** The school's resistance attribute, or {@code null} when it can't be read. */
    public static Holder<Attribute> resistance(SchoolType school) {
        return get(school, false);
    }

    /**
     * Synchronized so the fields are looked up only once, even across threads.
     */
    private static synchronized Holder<Attribute> get(SchoolType school, boolean power) {
        if (!reflected) {
            reflected = true;
            try {
                powerField = SchoolType.class.getDeclaredField("powerAttribute");
                resistField = SchoolType.class.getDeclaredField("resistanceAttribute");
                powerField.setAccessible(true);
                resistField.setAccessible(true);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // If either field is missing, both lookups give null.
                powerField = resistField = null;
            }
        }
        Field f = power ? powerField : resistField;
        if (f == null) return null;
        try {
            // A value that isn't a Holder throws ClassCastException, which is caught below and
            // gives null.
            return (Holder<Attribute>) f.get(school);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }
}
