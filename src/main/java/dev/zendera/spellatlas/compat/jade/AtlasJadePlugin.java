/*
 * Adds Jade tooltip lines for hovered entities. Common registration streams two per-entity server
 * values to the client: a difficulty scale and a nemesis id. Client registration adds one Line per
 * uid, and Line.appendTooltip dispatches on that uid. The school, hunter and scroll lines look up
 * the entity type in the client bestiary, which is requested from the server at most once every 30
 * seconds while it is missing. The scaling and nemesis lines decode the streamed values and match
 * them against client-side rules and the client's nemesis list.
 */
package dev.zendera.spellatlas.compat.jade;

import dev.zendera.spellatlas.AtlasPayloads;
import dev.zendera.spellatlas.ClientAtlas;
import dev.zendera.spellatlas.Difficulty;
import dev.zendera.spellatlas.Hunter;
import dev.zendera.spellatlas.HunterEvents;
import dev.zendera.spellatlas.Nemeses;
import dev.zendera.spellatlas.SchoolRelations;

import io.netty.buffer.ByteBuf;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.neoforged.neoforge.network.PacketDistributor;

import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.StreamServerDataProvider;
import snownee.jade.api.WailaPlugin;
import snownee.jade.api.config.IPluginConfig;

/**
 * Jade tooltip lines for hovered mobs: main school, hunter progress, scroll drops,
 * difficulty scaling and nemesis details.
 *
 * <p>School, hunter and scroll lines come from the atlas payloads on the client; the
 * scaling and nemesis lines are streamed from the server per entity.
 */
@WailaPlugin("spell_atlas")
public final class AtlasJadePlugin implements IWailaPlugin {

    /**
     * Each uid is shared by a client Line and, for SCALING and NEMESIS, by the server provider
     * whose streamed value that Line decodes.
     */
    static final ResourceLocation SCHOOL = id("school");
    static final ResourceLocation HUNTER = id("hunter");
    static final ResourceLocation SCROLLS = id("scrolls");
    static final ResourceLocation SCALING = id("scaling");
    static final ResourceLocation NEMESIS = id("nemesis");

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("spell_atlas", path);
    }

    @Override
    public void register(IWailaCommonRegistration registration) {
        // Server data is only produced for Mob entities, matching the Mob-only SCALING and NEMESIS
        // lines registered on the client.
        registration.registerEntityDataProvider(ScaleData.INSTANCE, Mob.class);
        registration.registerEntityDataProvider(NemesisData.INSTANCE, Mob.class);
    }

    @Override
    public void registerClient(IWailaClientRegistration registration) {
        // These three lines need only client-side bestiary data, so they apply to any LivingEntity
        // rather than only mobs.
        registration.registerEntityComponent(new Line(SCHOOL), LivingEntity.class);
        registration.registerEntityComponent(new Line(HUNTER), LivingEntity.class);
        registration.registerEntityComponent(new Line(SCROLLS), LivingEntity.class);
        registration.registerEntityComponent(new Line(SCALING), Mob.class);
        registration.registerEntityComponent(new Line(NEMESIS), Mob.class);
    }

    /** Server-authoritative difficulty, shipped with every hovered mob. */
    enum ScaleData implements StreamServerDataProvider<EntityAccessor, Difficulty.Scale> {
        INSTANCE;

        /**
         * The field order on the wire is the tier as a var-int, then the elite flag, which is also
         * the argument order the Scale constructor receives.
         */
        private static final StreamCodec<ByteBuf, Difficulty.Scale> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Difficulty.Scale::tier,
                ByteBufCodecs.BOOL, Difficulty.Scale::elite, Difficulty.Scale::new);

        @Override
        public Difficulty.Scale streamData(EntityAccessor accessor) {
            // A non-living entity streams Scale.NONE instead of computing a difficulty.
            return accessor.getEntity() instanceof LivingEntity living
                    ? Difficulty.scale(living) : Difficulty.Scale.NONE;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, Difficulty.Scale> streamCodec() {
            // The cast widens the plain ByteBuf codec to the RegistryFriendlyByteBuf type the
            // interface requires.
            return CODEC.cast();
        }

        @Override
        public ResourceLocation getUid() {
            return SCALING;
        }
    }

    /** A nemesis's id, read from the entity's own persistent data (server side). */
    enum NemesisData implements StreamServerDataProvider<EntityAccessor, Integer> {
        INSTANCE;

        @Override
        public Integer streamData(EntityAccessor accessor) {
            var data = accessor.getEntity().getPersistentData();
            // A missing tag is sent as 0, which nemesis() treats as no nemesis because it returns
            // for any id of 0 or less.
            return data.contains(Nemeses.TAG) ? data.getInt(Nemeses.TAG) : 0;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, Integer> streamCodec() {
            return ByteBufCodecs.VAR_INT.cast();
        }

        @Override
        public ResourceLocation getUid() {
            return NEMESIS;
        }
    }

    /**
     * Returns null both while the bestiary has not arrived and when no beast has this type.
     * Otherwise it returns the first beast whose type string matches, found by a linear scan.
     */
    private static AtlasPayloads.Beast beast(String type) {
        var bestiary = ClientAtlas.bestiary();
        if (bestiary == null) {
            // Not pushed yet — ask (throttled) and show nothing this frame.
            if (Util.getMillis() - bestiaryAsked > 30_000) {
                bestiaryAsked = Util.getMillis();
                PacketDistributor.sendToServer(new AtlasPayloads.BestiaryRequest());
            }
            return null;
        }
        for (var b : bestiary.beasts()) if (b.type().equals(type)) return b;
        return null;
    }

    /**
     * The timestamp is static, so all five Line instances share one throttle.
     */
    private static long bestiaryAsked;

    /**
     * One record exists per uid. Each appendTooltip call adds only the lines belonging to its own
     * uid.
     */
    private record Line(ResourceLocation uid) implements IEntityComponentProvider {
        @Override
        public ResourceLocation getUid() {
            return uid;
        }

        @Override
        public int getDefaultPriority() {
            return 5000;
        }

        @Override
        public void appendTooltip(ITooltip tooltip, EntityAccessor accessor, IPluginConfig config) {
            // Non-living entities and the viewing player never get atlas lines.
            if (!(accessor.getEntity() instanceof LivingEntity entity) || entity == accessor.getPlayer()) {
                return;
            }
            // The type is the registry key as a string, for example "minecraft:zombie", and is
            // used to match bestiary entries and hunt counts.
            String type = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString();
            // Scaling and nemesis are handled before the bestiary lookup, so they still show while
            // the bestiary is missing or the beast has no spells.
            if (uid.equals(SCALING)) { scaling(tooltip, accessor); return; }
            if (uid.equals(NEMESIS)) { nemesis(tooltip, accessor); return; }
            AtlasPayloads.Beast beast = beast(type);
            // A beast with no spells gets no school, hunter or scroll line, even when hunt data
            // exists for it.
            if (beast == null || beast.spells().isEmpty()) return;

            if (uid.equals(SCHOOL)) {
                // A malformed school id makes tryParse return null, and an unregistered one makes
                // the registry lookup return null; either way no line is added.
                ResourceLocation rl = ResourceLocation.tryParse(SchoolRelations.mainSchool(beast.spells()));
                var school = rl == null ? null : SchoolRegistry.REGISTRY.get(rl);
                if (school != null) {
                    tooltip.add(Component.translatable("spell_atlas.jade.school", school.getDisplayName())
                            .withStyle(ChatFormatting.GRAY), uid);
                }
            } else if (uid.equals(HUNTER)) {
                hunter(tooltip, type);
            } else if (uid.equals(SCROLLS)) {
                scrolls(tooltip, beast, accessor);
            }
        }

        private void hunter(ITooltip tooltip, String type) {
            var rules = ClientAtlas.rules();
            if (!rules.hunter()) return; // hunter module is off: no line
            // Boss types use their own threshold list. The line shows the current tier, the number
            // of tiers and the kill count.
            int kills = ClientAtlas.hunts(type);
            List<Integer> thresholds = HunterEvents.isBoss(type)
                    ? rules.hunterBossKills() : rules.hunterKills();
            int tier = Hunter.tier(kills, thresholds);
            int next = Hunter.next(kills, thresholds);
            var line = Component.translatable("spell_atlas.jade.hunter",
                    tier, thresholds.size(), kills);
            // A next value of 0 or less adds no suffix.
            if (next > 0) {
                line.append(Component.translatable("spell_atlas.jade.hunter_next", next)
                        .withStyle(ChatFormatting.DARK_GRAY));
            }
            // The line turns green once the tier is at least 1.
            tooltip.add(line.withStyle(tier > 0 ? ChatFormatting.GREEN : ChatFormatting.GRAY), uid);
        }

        private void scrolls(ITooltip tooltip, AtlasPayloads.Beast beast, EntityAccessor accessor) {
            if (beast.scrollSpells().isEmpty()) return; // this beast scrolls nothing: no line
            List<String> names = new ArrayList<>();
            int unknown = 0;
            for (String id : beast.scrollSpells()) {
                AbstractSpell spell = SpellRegistry.getSpell(id);
                // Spells missing from the registry, the none spell and spells the client does not
                // know are counted as unknown and never named.
                if (spell == null || spell == SpellRegistry.none() || !ClientAtlas.knows(id)) {
                    unknown++;
                } else {
                    names.add(spell.getDisplayName(accessor.getPlayer()).getString());
                }
            }
            // At most three names are shown, and the rest plus the unknowns form the count. With 5
            // named and 2 unknown, three names show and more = 5 - 3 + 2 = 4 (scrolls_more). With
            // 0 named and 2 unknown, shown is empty (scrolls_unknown with 2). With 2 named and 0
            // unknown, more is 0 (scrolls).
            String shown = String.join(", ", names.subList(0, Math.min(3, names.size())));
            int more = names.size() - Math.min(3, names.size()) + unknown;
            Component line = shown.isEmpty()
                    ? Component.translatable("spell_atlas.jade.scrolls_unknown", more)
                    : more > 0
                    ? Component.translatable("spell_atlas.jade.scrolls_more", shown, more)
                    : Component.translatable("spell_atlas.jade.scrolls", shown);
            // line is typed as Component, so copy() is needed to get a mutable component that can
            // take a style.
            tooltip.add(line.copy().withStyle(ChatFormatting.LIGHT_PURPLE), uid);
        }

        private void nemesis(ITooltip tooltip, EntityAccessor accessor) {
            // An absent or undecodable value falls back to 0, which means no nemesis line.
            int id = NemesisData.INSTANCE.decodeFromData(accessor).orElse(0);
            if (id <= 0) return;
            // Only nemeses present in the client's nemesis list get a line.
            for (var v : ClientAtlas.nemeses().nemeses()) {
                if (v.id() != id) continue;
                // The rank is clamped to the range 0 to 3 before indexing: a rank of 7 uses index
                // 3, and -1 uses index 0.
                var rank = Nemeses.Rank.values()[Math.max(0, Math.min(3, v.rank()))];
                tooltip.add(Component.translatable("spell_atlas.jade.nemesis", rank.display())
                        .withStyle(ChatFormatting.DARK_RED), uid);
                // Traits still hidden ("?") are left out.
                java.util.List<String> known = new java.util.ArrayList<>();
                // Traits still hidden as "?" are dropped, so strengths that are all hidden produce
                // no strengths line.
                v.strengths().stream().filter(t -> !t.equals("?")).forEach(known::add);
                if (!known.isEmpty()) {
                    tooltip.add(Component.translatable("spell_atlas.nemesis.card_strengths",
                                    joined(known))
                            .withStyle(ChatFormatting.RED), uid);
                }
                java.util.List<String> weak = new java.util.ArrayList<>();
                v.weaknesses().stream().filter(t -> !t.equals("?")).forEach(weak::add);
                if (!weak.isEmpty()) {
                    tooltip.add(Component.translatable("spell_atlas.nemesis.card_weaknesses",
                                    joined(weak))
                            .withStyle(ChatFormatting.GREEN), uid);
                }
                // The method stops at the first entry with a matching id, so later entries with
                // the same id are ignored.
                return;
            }
        }

        private static net.minecraft.network.chat.Component joined(
                java.util.List<String> traits) {
            var out = net.minecraft.network.chat.Component.empty();
            // A ", " separator goes before every trait except the first. For example, [a, b, c]
            // becomes the names of a, b and c joined as "A, B, C" via Nemeses.traitName.
            for (int i = 0; i < traits.size(); i++) {
                out.append(i > 0 ? net.minecraft.network.chat.Component.literal(", ")
                        : net.minecraft.network.chat.Component.empty())
                        .append(Nemeses.traitName(traits.get(i)));
            }
            return out;
        }

        private void scaling(ITooltip tooltip, EntityAccessor accessor) {
            Difficulty.Scale scale = ScaleData.INSTANCE.decodeFromData(accessor).orElse(null);
            // scale is null when no server value was decoded. A tier of 0 with elite set still
            // shows the line, reading tier 0 plus the gold elite suffix.
            if (scale == null || (scale.tier() == 0 && !scale.elite())) {
                return; // no tier and not elite: no line
            }
            var line = Component.translatable("spell_atlas.jade.scaling", scale.tier());
            if (scale.elite()) {
                line.append(Component.translatable("spell_atlas.jade.elite")
                        .withStyle(ChatFormatting.GOLD));
            }
            tooltip.add(line.withStyle(ChatFormatting.RED), uid);
        }
    }
}
