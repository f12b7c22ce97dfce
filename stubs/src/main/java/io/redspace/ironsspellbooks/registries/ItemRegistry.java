// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks), not served by any registry: Iron's items the mod and its data read: scroll, two spell books, inks, upgrade orbs, arcane essence, pyromancer armour, the chronicle and the table blocks' items.
package io.redspace.ironsspellbooks.registries;

import io.redspace.ironsspellbooks.IronsSpellbooks;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.SpellSlot;
import io.redspace.ironsspellbooks.item.InkItem;
import io.redspace.ironsspellbooks.item.Scroll;
import io.redspace.ironsspellbooks.item.SpellBook;
import io.redspace.ironsspellbooks.item.UpgradeOrbItem;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import java.util.List;

public final class ItemRegistry {
    private ItemRegistry() {
    }

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(IronsSpellbooks.MODID);

    public static final DeferredItem<Scroll> SCROLL = ITEMS.register("scroll", Scroll::new);
    public static final DeferredItem<SpellBook> WIMPY_SPELL_BOOK = ITEMS.register("wimpy_spell_book",
            () -> new SpellBook(1));
    public static final DeferredItem<SpellBook> NECRONOMICON_SPELL_BOOK = ITEMS.register("necronomicon_spell_book",
            () -> new SpellBook(12, 200, () -> List.of(
                    new SpellSlot(SpellRegistry.getSpell("irons_spellbooks:blood_slash"), 5),
                    new SpellSlot(SpellRegistry.getSpell("irons_spellbooks:ray_of_siphoning"), 3),
                    new SpellSlot(SpellRegistry.getSpell("irons_spellbooks:heartstop"), 1))));
    public static final DeferredItem<Item> ARCANE_ESSENCE = ITEMS.register("arcane_essence",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<InkItem> INK_COMMON = ITEMS.register("common_ink", InkItem::new);
    public static final DeferredItem<InkItem> INK_UNCOMMON = ITEMS.register("uncommon_ink", InkItem::new);
    public static final DeferredItem<InkItem> INK_RARE = ITEMS.register("rare_ink", InkItem::new);
    public static final DeferredItem<InkItem> INK_EPIC = ITEMS.register("epic_ink", InkItem::new);
    public static final DeferredItem<InkItem> INK_LEGENDARY = ITEMS.register("legendary_ink", InkItem::new);
    public static final DeferredItem<UpgradeOrbItem> UPGRADE_ORB = ITEMS.register("upgrade_orb", UpgradeOrbItem::new);
    public static final DeferredItem<UpgradeOrbItem> FIRE_UPGRADE_ORB = ITEMS.register("fire_upgrade_orb", UpgradeOrbItem::new);
    public static final DeferredItem<UpgradeOrbItem> PROTECTION_UPGRADE_ORB = ITEMS.register("protection_upgrade_orb", UpgradeOrbItem::new);
    public static final DeferredItem<UpgradeOrbItem> MANA_UPGRADE_ORB = ITEMS.register("mana_upgrade_orb", UpgradeOrbItem::new);
    /**
     * In this stub the four pyromancer pieces are plain single-stack items, so they cannot be worn
     * and give no armour, unlike Iron's, where they are armour items.
     */
    public static final DeferredItem<Item> PYROMANCER_HELMET = ITEMS.register("pyromancer_helmet",
            () -> new Item(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> PYROMANCER_CHESTPLATE = ITEMS.register("pyromancer_chestplate",
            () -> new Item(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> PYROMANCER_LEGGINGS = ITEMS.register("pyromancer_leggings",
            () -> new Item(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> PYROMANCER_BOOTS = ITEMS.register("pyromancer_boots",
            () -> new Item(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> CHRONICLE = ITEMS.register("chronicle",
            () -> new Item(new Item.Properties().stacksTo(1)));
    /**
     * In this stub the table items are plain items rather than block items as in Iron's, so using
     * one places none of the BlockRegistry tables.
     */
    public static final DeferredItem<Item> INSCRIPTION_TABLE = ITEMS.register("inscription_table",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> SCROLL_FORGE = ITEMS.register("scroll_forge",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> ARCANE_ANVIL = ITEMS.register("arcane_anvil",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> BONE_VAULT = ITEMS.register("bone_vault",
            () -> new Item(new Item.Properties()));
}
