// Stand-in for NeoForge's mod loader FML (net.neoforged.fml.common), not served by any registry: marks a mod's entry class.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.neoforged.api.distmarker.Dist;

/**
 * The class the loader constructs for the mod id. Its constructor may take IEventBus (the mod
 * bus), ModContainer and Dist, in any order. It is constructed only on the sides named in dist.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    String value();

    Dist[] dist() default {Dist.CLIENT, Dist.DEDICATED_SERVER};
}
