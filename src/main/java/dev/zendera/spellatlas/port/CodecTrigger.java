package dev.zendera.spellatlas.port;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.JsonOps;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.advancements.critereon.AbstractCriterionTriggerInstance;
import net.minecraft.advancements.critereon.ContextAwarePredicate;
import net.minecraft.advancements.critereon.DeserializationContext;
import net.minecraft.advancements.critereon.SerializationContext;
import net.minecraft.advancements.critereon.SimpleCriterionTrigger;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Base for advancement triggers whose conditions are read and written with a {@link Codec}.
 * The {@code "player"} predicate is handled by the vanilla base trigger; the remaining
 * condition fields go through {@link #codec()}.
 */
public abstract class CodecTrigger<I extends CodecTrigger.SimpleInstance>
        extends SimpleCriterionTrigger<CodecTrigger.Wrapped<I>> {

    /**
     * Stays null until register runs, and m_7295_ returns it as is.
     */
    private ResourceLocation id;

    public abstract Codec<I> codec();

    /** Assigns the trigger id and registers it in the criterion trigger registry. */
    public static <T extends CodecTrigger<?>> T register(String namespace, String name, T trigger) {
        ((CodecTrigger<?>) trigger).id = new ResourceLocation(namespace, name);
        return CriteriaTriggers.m_10595_(trigger);
    }

    @Override
    public ResourceLocation m_7295_() {
        return id;
    }

    @Override
    protected Wrapped<I> m_7214_(JsonObject json, ContextAwarePredicate player, DeserializationContext context) {
        // The copy keeps the removal of "player" from changing the caller's JSON.
        JsonObject conditions = json.deepCopy();
        conditions.remove("player"); // the player part was handled by the base trigger
        // A parse failure throws with the codec's error message. The empty consumer adds no
        // logging.
        I inner = codec().parse(JsonOps.INSTANCE, conditions).getOrThrow(false, message -> {});
        return new Wrapped<>(id, player, inner, codec());
    }

    protected void triggerIf(ServerPlayer player, Predicate<I> test) {
        // The test sees only the codec conditions. The player predicate is checked by the base
        // trigger.
        super.m_66234_(player, wrapped -> test.test(wrapped.inner));
    }

    /** Marker for a trigger's condition type: a (possibly empty) codec-serializable payload. */
    public interface SimpleInstance {}

    /** The actual criterion instance: the base player predicate plus the trigger's own conditions. */
    public static final class Wrapped<I> extends AbstractCriterionTriggerInstance {
        private final I inner;
        private final Codec<I> codec;

        Wrapped(ResourceLocation id, ContextAwarePredicate player, I inner, Codec<I> codec) {
            super(id, player);
            this.inner = inner;
            this.codec = codec;
        }

        public I inner() {
            return inner;
        }

        @Override
        public JsonObject m_7683_(SerializationContext context) {
            JsonObject json = super.m_7683_(context);
            // If encoding fails or yields a non-object, the result holds only the base fields.
            Optional<JsonElement> own = codec.encodeStart(JsonOps.INSTANCE, inner).result();
            own.filter(JsonElement::isJsonObject).ifPresent(e ->
                    e.getAsJsonObject().entrySet().forEach(entry -> {
                        if (!entry.getKey().equals("player")) { // the player predicate is written by the base class
                            json.add(entry.getKey(), entry.getValue());
                        }
                    }));
            return json;
        }
    }

    /**
     * A codec for the player predicate: any input decodes to the predicate matching every
     * player, and encoding yields JSON null.
     */
    public static final Codec<ContextAwarePredicate> PLAYER =
            Codec.PASSTHROUGH.xmap(d -> ContextAwarePredicate.f_285567_, p -> new Dynamic<>(JsonOps.INSTANCE, JsonNull.INSTANCE));
}
