// Stand-in for Jade (snownee.jade), not served by any registry: the looked-at entity, the looking player and the server data.
package snownee.jade.impl;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import snownee.jade.api.EntityAccessor;

public record EntityAccessorImpl(Player player, Entity entity, CompoundTag serverData) implements EntityAccessor {

    @Override
    public Player getPlayer() {
        return player;
    }

    @Override
    public CompoundTag getServerData() {
        return serverData;
    }

    @Override
    public Entity getEntity() {
        return entity;
    }
}
