// Stand-in for NeoForge 1.21.1 (net.neoforged.neoforge.gametest), not served by any registry: marks a class holding game tests.
package net.neoforged.neoforge.gametest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The class's @GameTest methods are the mod's game tests; value is the namespace of their templates. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GameTestHolder {
    String value() default "minecraft";
}
