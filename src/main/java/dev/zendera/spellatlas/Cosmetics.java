package dev.zendera.spellatlas;

import io.redspace.ironsspellbooks.api.events.SpellOnCastEvent;
import io.redspace.ironsspellbooks.api.spells.CastSource;

import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Cosmetics bought with points: a particle trail when casting spells, a colour for the name
 * prefix, and a frame colour. The worn pieces live in {@link AtlasData#looks()} and are synced
 * to the player.
 */
public final class Cosmetics {

    public static final String PREFIX = "prefix", TRAIL = "trail", FRAME = "frame";
    public static final List<String> KINDS = List.of(PREFIX, TRAIL, FRAME);

    /** value is the chat colour, the particle type, or the frame colour (hex, alpha first). */
    public record Cosmetic(String id, String kind, String value, String icon) {}

    /**
     * Ids must be unique, as get returns the first match. The value has to fit its kind: a
     * ChatFormatting name for a prefix, a name known to particle() for a trail, ARGB hex for a
     * frame.
     */
    public static final List<Cosmetic> ALL = List.of(
        new Cosmetic("prefix_aqua", PREFIX, "aqua", "minecraft:light_blue_dye"),
        new Cosmetic("prefix_purple", PREFIX, "light_purple", "minecraft:magenta_dye"),
        new Cosmetic("prefix_red", PREFIX, "red", "minecraft:red_dye"),
        new Cosmetic("prefix_green", PREFIX, "green", "minecraft:lime_dye"),
        new Cosmetic("prefix_white", PREFIX, "white", "minecraft:white_dye"),
        new Cosmetic("prefix_teal", PREFIX, "dark_aqua", "minecraft:cyan_dye"),
        new Cosmetic("trail_embers", TRAIL, "flame", "minecraft:blaze_powder"),
        new Cosmetic("trail_frost", TRAIL, "snowflake", "minecraft:snowball"),
        new Cosmetic("trail_arcane", TRAIL, "enchant", "minecraft:lapis_lazuli"),
        new Cosmetic("trail_souls", TRAIL, "soul_fire_flame", "minecraft:soul_torch"),
        new Cosmetic("trail_stars", TRAIL, "end_rod", "minecraft:end_rod"),
        new Cosmetic("trail_leaves", TRAIL, "cherry_leaves", "minecraft:cherry_leaves"),
        new Cosmetic("frame_crimson", FRAME, "FFE88080", "minecraft:red_dye"),
        new Cosmetic("frame_emerald", FRAME, "FF86E0A0", "minecraft:emerald"),
        new Cosmetic("frame_frost", FRAME, "FFA0D8FF", "minecraft:packed_ice"),
        new Cosmetic("frame_gold", FRAME, "FFF4D682", "minecraft:gold_ingot"),
        new Cosmetic("frame_shadow", FRAME, "FF9A8AB8", "minecraft:obsidian"));

    private Cosmetics() {}

    public static Cosmetic get(String id) {
        for (var c : ALL) if (c.id().equals(id)) return c;
        return null;
    }

    public static List<Cosmetic> of(String kind) {
        return ALL.stream().filter(c -> c.kind().equals(kind)).toList();
    }

    /** What one piece of a kind costs. */
    public static int cost(String kind) {
        // For example the trail kind reads "cosmetics.trailCost".
        return Balance.i("cosmetics." + kind + "Cost");
    }

    /** The look worn on a kind that is still owned, or null. */
    public static Cosmetic worn(AtlasData data, String kind) {
        // A look whose piece is no longer owned, is of another kind or is gone from ALL reads as
        // not worn.
        var c = get(data.looks().getOrDefault(kind, ""));
        return c != null && c.kind().equals(kind) && data.cosmetics().contains(c.id()) ? c : null;
    }

    /** The chat colour of the worn prefix, gold while none is worn. */
    public static ChatFormatting prefixColour(AtlasData data) {
        var c = worn(data, PREFIX);
        // getByName gives null for a name it does not know, which falls back to gold.
        var f = c == null ? null : ChatFormatting.getByName(c.value());
        return f == null ? ChatFormatting.GOLD : f;
    }

    public static void act(ServerPlayer player, String action, String id) {
        var c = get(id);
        // An unknown id or a closed shop changes nothing and sends no sync.
        if (c == null || !AtlasConfig.SHOP.get()) return;
        var data = player.getData(SpellAtlas.DISCOVERED);
        if (action.equals("cosmetic_buy")) {
            var cost = cost(c.kind());
            // Owning it already or lacking points is silently ignored, so points are only taken
            // when the piece is actually added.
            if (data.cosmetics().contains(id) || data.points() < cost) return;
            data.addPoints(-cost);
            data.cosmetics().add(id);
            data.looks().put(c.kind(), id); // a new piece goes on at once
            player.playNotifySound(SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.6f, 1.8f);
        } else if (action.equals("cosmetic_wear")) {
            if (!data.cosmetics().contains(id)) return;
            if (id.equals(data.looks().get(c.kind()))) data.looks().remove(c.kind()); // a second click takes it off
            else data.looks().put(c.kind(), id);
        } else return;
        // Written back before sync reads the data again.
        player.setData(SpellAtlas.DISCOVERED, data);
        // The prefix colours the display and tab list names, so both are refreshed.
        if (c.kind().equals(PREFIX)) { player.refreshDisplayName(); player.refreshTabListName(); }
        // Sends the full state, owned pieces, worn looks and the magnet switch, not just the
        // change; a purchase also spent points, which the shop state carries.
        if (action.equals("cosmetic_buy")) ShopEffects.sync(player);
        else sync(player);
    }

    public static void sync(ServerPlayer player) {
        var data = player.getData(SpellAtlas.DISCOVERED);
        PacketDistributor.sendToPlayer(player, new AtlasPayloads.CosmeticState(
            List.copyOf(data.cosmetics()), Map.copyOf(data.looks()), data.magnetOff()));
    }

    private static ParticleOptions particle(String name) {
        // Cases must match the trail values in ALL; an unknown name yields null and no particles.
        return switch (name) {
            case "flame" -> ParticleTypes.FLAME;
            case "snowflake" -> ParticleTypes.SNOWFLAKE;
            case "enchant" -> ParticleTypes.ENCHANT;
            case "soul_fire_flame" -> ParticleTypes.SOUL_FIRE_FLAME;
            case "end_rod" -> ParticleTypes.END_ROD;
            case "cherry_leaves" -> ParticleTypes.CHERRY_LEAVES;
            default -> null;
        };
    }

    /** Particles around the caster's body for the worn trail; commands do not trigger it. */
    @SubscribeEvent
    public static void onCast(SpellOnCastEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (event.getCastSource() == CastSource.COMMAND) return;
        if (!(player.level() instanceof ServerLevel level)) return;
        var c = worn(player.getData(SpellAtlas.DISCOVERED), TRAIL);
        var p = c == null ? null : particle(c.value());
        // Fourteen particles at chest height, spread 0.45 sideways and 0.6 up and down, with speed
        // 0.02.
        if (p != null) level.sendParticles(p, player.getX(), player.getY() + 1.0, player.getZ(),
            14, 0.45, 0.6, 0.45, 0.02);
    }

    public static Component name(String id) {
        return Component.translatable("spell_atlas.cosmetic." + id);
    }
}
