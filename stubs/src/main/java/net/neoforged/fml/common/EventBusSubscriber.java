// Stand-in for NeoForge's mod loader FML (net.neoforged.fml.common), not served by any registry: a class whose static listeners the loader subscribes.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.neoforged.api.distmarker.Dist;

/**
 * Every static @SubscribeEvent method of the class is subscribed when the mod loads, on the sides
 * named in value. A listener whose event is an IModBusEvent goes to the mod's bus, any other to
 * NeoForge.EVENT_BUS; bus() does not change that.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};

    String modid() default "";

    Bus bus() default Bus.GAME;

    enum Bus {
        GAME,
        MOD
    }
}
