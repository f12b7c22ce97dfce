// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks), not served by any registry: the mod class: registers Iron's items, blocks, mobs, attributes, particles and sounds, its server config, the mana payload, and gives every living entity Iron's attributes.
package io.redspace.ironsspellbooks;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.config.ServerConfigs;
import io.redspace.ironsspellbooks.network.SyncManaPacket;
import io.redspace.ironsspellbooks.registries.BlockRegistry;
import io.redspace.ironsspellbooks.registries.EntityRegistry;
import io.redspace.ironsspellbooks.registries.ItemRegistry;
import io.redspace.ironsspellbooks.registries.ParticleRegistry;
import io.redspace.ironsspellbooks.registries.SoundRegistry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@Mod(IronsSpellbooks.MODID)
public class IronsSpellbooks {
    public static final String MODID = "irons_spellbooks";

    /**
     * Only items, blocks, entities, attributes, particles and sounds are registered here, while
     * Iron's own mod class also registers its spells, schools, effects and more.
     */
    public IronsSpellbooks(IEventBus modBus, ModContainer container) {
        ItemRegistry.ITEMS.register(modBus);
        BlockRegistry.BLOCKS.register(modBus);
        EntityRegistry.ENTITIES.register(modBus);
        AttributeRegistry.ATTRIBUTES.register(modBus);
        ParticleRegistry.PARTICLE_TYPES.register(modBus);
        SoundRegistry.SOUND_EVENTS.register(modBus);
        container.registerConfig(ModConfig.Type.SERVER, ServerConfigs.SPEC, "irons_spellbooks-server.toml");
        modBus.addListener(EntityAttributeCreationEvent.class, EntityRegistry::createAttributes);
        modBus.addListener(EntityAttributeModificationEvent.class, IronsSpellbooks::addAttributes);
        modBus.addListener(RegisterPayloadHandlersEvent.class, IronsSpellbooks::registerPayloads);
        // The client's mana bar starts from the server's value.
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class, e -> {
            if (e.getEntity() instanceof ServerPlayer player) {
                PacketDistributor.sendToPlayer(player, new SyncManaPacket(MagicData.getPlayerMagicData(player)));
            }
        });
    }

    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MODID, path);
    }

    private static void addAttributes(EntityAttributeModificationEvent event) {
        event.getTypes().forEach(type -> AttributeRegistry.all().forEach(attribute -> event.add(type, attribute)));
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToClient(SyncManaPacket.TYPE, SyncManaPacket.STREAM_CODEC, SyncManaPacket::handle);
    }
}
