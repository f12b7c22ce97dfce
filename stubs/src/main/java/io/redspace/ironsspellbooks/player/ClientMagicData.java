// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks), not served by any registry: what the client knows of magic: the local player's mana and others' casting state.
package io.redspace.ironsspellbooks.player;

import io.redspace.ironsspellbooks.capabilities.magic.SyncedSpellData;
import net.minecraft.world.entity.LivingEntity;

import java.util.Map;
import java.util.WeakHashMap;

public final class ClientMagicData {
    private ClientMagicData() {
    }

    private static float mana;
    private static final Map<LivingEntity, SyncedSpellData> SYNCED = new WeakHashMap<>();

    public static int getPlayerMana() {
        return (int) mana;
    }

    public static void setMana(float value) {
        mana = value;
    }

    public static SyncedSpellData getSyncedSpellData(LivingEntity entity) {
        return SYNCED.computeIfAbsent(entity, e -> new SyncedSpellData());
    }
}
