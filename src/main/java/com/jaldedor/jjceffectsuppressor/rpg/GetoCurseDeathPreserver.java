/*
 * Saves a Cursed Spirit Manipulation player's stored-curse stacks into the player's persistent
 * data on death and gives them back later. The death handler records matching inventory slots, and
 * the drops handler records matching drops not already recorded and takes them out of the world.
 * On a death clone the saved list is copied to the new entity, and the respawn handler and each
 * end-of-tick countdown of RESTORE_TICKS then retry the insertion. Classifying stacks and players
 * works only on lowercased text: registry id, display name, NBT, kit name and the public fields of
 * the jujutsucraft capability.
 */
package com.jaldedor.jjceffectsuppressor.rpg;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Fallback CSM safety for stored curse/spirit stacks.
 *
 * GetoKeepInventoryCloneShim temporarily enables the vanilla KeepInventory gamerule during the death
 * path. As a fallback, this class stores the curse stacks found in the inventory or in the death drops
 * and restores them after cloning/respawn instead of dropping/destroying them.
 *
 * It intentionally does not treat CSM items like CT books, fingers, uniforms, or physically-gifted
 * gear as curse stacks.
 */
public final class GetoCurseDeathPreserver {
    /**
     * Persistent-data key for the list of serialized stacks waiting to be given back.
     */
    private static final String SAVED_LIST = "jjces_csm_saved_death_stacks";
    /**
     * Persistent-data key for how many more player ticks a restore is attempted; each end-of-tick
     * decrements it, so 160 means up to 160 attempts.
     */
    private static final String RESTORE_TICKS = "jjces_csm_saved_death_restore_ticks";

    private GetoCurseDeathPreserver() {}

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!isCursedSpiritManipulationPlayer(player)) return;
        // Only a fallback: while the inventory is kept, by GetoKeepInventoryCloneShim or by the gamerule, the curses are kept already.
        if (player.m_284548_().m_46469_().m_46170_(GameRules.f_46133_).m_46223_()) return;

        // Works on a copy of any list already stored, so stacks from an earlier death that were
        // never restored are kept and new ones are appended.
        ListTag saved = player.getPersistentData().m_128437_(SAVED_LIST, 10).m_6426_();
        boolean changed = false;

        Inventory inv = player.m_150109_();
        for (int slot = 0; slot < inv.m_6643_(); slot++) {
            ItemStack stack = inv.m_8020_(slot);
            if (!isCsmStoredCurseStack(stack)) continue;
            // The fresh empty list means nothing is treated as already saved here, so every
            // matching slot is recorded, including two equal stacks.
            changed |= appendSavedStack(saved, new ListTag(), stack);
        }

        if (changed) {
            player.getPersistentData().m_128365_(SAVED_LIST, saved);
            player.getPersistentData().m_128405_(RESTORE_TICKS, 160);
        }
    }

    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!isCursedSpiritManipulationPlayer(player)) return;

        // When GetoKeepInventoryCloneShim is active, its HIGHEST-priority drops handler has
        // already cleared this list, so the early return below applies.
        Collection<ItemEntity> drops = event.getDrops();
        if (drops == null || drops.isEmpty()) return;

        ListTag saved = player.getPersistentData().m_128437_(SAVED_LIST, 10).m_6426_();
        // The stacks recorded by the death handler; each one cancels one equal drop, so a curse is
        // not saved twice. Example: two equal stacks saved at death and three equal drops leave
        // only the third drop appended.
        ListTag alreadySaved = saved.m_6426_();
        boolean changed = false;

        Iterator<ItemEntity> iterator = drops.iterator();
        while (iterator.hasNext()) {
            ItemEntity itemEntity = iterator.next();
            if (itemEntity == null) continue;
            ItemStack stack = itemEntity.m_32055_();
            if (!isCsmStoredCurseStack(stack)) continue;

            changed |= appendSavedStack(saved, alreadySaved, stack);
            // The drop is removed and its entity discarded even when the append returned false,
            // because that stack is already in the saved list.
            iterator.remove();
            itemEntity.m_146870_();
        }

        if (changed) {
            player.getPersistentData().m_128365_(SAVED_LIST, saved);
            player.getPersistentData().m_128405_(RESTORE_TICKS, 120);
        }
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        if (!event.isWasDeath()) return;
        if (!(event.getEntity() instanceof ServerPlayer newPlayer)) return;

        // Copies the original entity's list onto the new entity, which is the one the restore
        // ticks below read.
        ListTag saved = event.getOriginal().getPersistentData().m_128437_(SAVED_LIST, 10).m_6426_();
        if (saved.isEmpty()) return;

        newPlayer.getPersistentData().m_128365_(SAVED_LIST, saved);
        newPlayer.getPersistentData().m_128405_(RESTORE_TICKS, 120);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!player.getPersistentData().m_128437_(SAVED_LIST, 10).isEmpty()) {
            // If the immediate restore below places everything, it removes both keys, so the 120
            // only lasts while stacks are still left over.
            player.getPersistentData().m_128405_(RESTORE_TICKS, 120);
            restoreSavedCurses(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase counts, so the counter drops by one per tick and not by two.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;

        int ticks = player.getPersistentData().m_128451_(RESTORE_TICKS);
        if (ticks <= 0) return;

        // The decrement comes first; a restore that leaves stacks over raises the counter to at
        // least 40, and a full restore removes it.
        player.getPersistentData().m_128405_(RESTORE_TICKS, ticks - 1);
        restoreSavedCurses(player);
    }

    private static void restoreSavedCurses(ServerPlayer player) {
        if (player == null) return;
        if (!isCursedSpiritManipulationPlayer(player)) return;

        ListTag saved = player.getPersistentData().m_128437_(SAVED_LIST, 10);
        if (saved.isEmpty()) return;

        Inventory inv = player.m_150109_();
        boolean anyLeft = false;
        ListTag remaining = new ListTag();

        for (int i = 0; i < saved.size(); i++) {
            ItemStack stack = ItemStack.m_41712_(saved.m_128728_(i));
            // Entries that read back empty or no longer classify as curses are not carried into
            // remaining, so they are gone once the list is rewritten.
            if (stack.m_41619_() || !isCsmStoredCurseStack(stack)) continue;

            ItemStack toAdd = stack.m_41777_();
            // The add call leaves in toAdd whatever did not fit, which the check below relies on.
            inv.m_36054_(toAdd);
            if (!toAdd.m_41619_()) {
                // Keep whatever could not fit yet and try again next tick instead of destroying it.
                remaining.add(toAdd.m_41739_(new CompoundTag()));
                anyLeft = true;
            }
        }

        if (anyLeft && !remaining.isEmpty()) {
            player.getPersistentData().m_128365_(SAVED_LIST, remaining);
            // Gives leftovers at least 40 more attempts. Example: the counter was just decremented
            // to 5 and one stack did not fit, so it becomes 40.
            player.getPersistentData().m_128405_(
                    RESTORE_TICKS,
                    Math.max(player.getPersistentData().m_128451_(RESTORE_TICKS), 40)
            );
        } else {
            // Both keys go together, which also ends the tick countdown.
            player.getPersistentData().m_128473_(SAVED_LIST);
            player.getPersistentData().m_128473_(RESTORE_TICKS);
        }
    }

    // A stack already saved stands for one equal stack only: two equal stacks are two saved copies.
    private static boolean appendSavedStack(ListTag saved, ListTag alreadySaved, ItemStack stack) {
        // An equal stack means the same item and tags and the same count; a stack of 3 does not
        // cancel a saved stack of 2.
        if (saved == null || stack == null || stack.m_41619_()) return false;

        for (int i = 0; i < alreadySaved.size(); i++) {
            ItemStack existing = ItemStack.m_41712_(alreadySaved.m_128728_(i));
            if (ItemStack.m_150942_(existing, stack) && existing.m_41613_() == stack.m_41613_()) {
                // Consuming the match is what limits each saved entry to cancelling one stack.
                alreadySaved.remove(i);
                return false;
            }
        }

        saved.add(stack.m_41739_(new CompoundTag()));
        return true;
    }

    private static boolean isCsmStoredCurseStack(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        // Only items registered under the jujutsucraft namespace can qualify.
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        if (id == null || !"jujutsucraft".equals(id.m_135827_())) return false;

        String path = id.m_135815_().toLowerCase(Locale.ROOT);
        String display = stack.m_41786_() == null ? "" : stack.m_41786_().getString().toLowerCase(Locale.ROOT);
        String nbt = stack.m_41782_() && stack.m_41783_() != null
                ? stack.m_41783_().toString().toLowerCase(Locale.ROOT)
                : "";
        // The id path, display name and NBT text are joined into one string, so a keyword in any
        // of them counts.
        String all = path + " " + display + " " + nbt;

        // Explicit CSM non-curse cases. These must never be treated as stored curses.
        if (containsAny(all, "sukuna", "finger", "book", "ctbook", "technique_book", "uniform", "robe", "jacket", "clothes", "armor", "helmet", "chestplate", "leggings", "boots", "shoes", "sword", "katana", "blade", "weapon", "cursed_tool", "physically gifted", "physical gifted")) {
            return false;
        }

        if (containsAny(all, "geto", "kenjaku", "csm", "uzumaki", "cursed_spirit", "curse_spirit", "cursedspirit", "curseball", "curse_ball", "stored_curse", "storedcurse", "captured_curse", "capturedcurse", "absorbed_curse", "absorbedcurse")) {
            return true;
        }

        // Last rule: both a curse word and a storage word must appear. Example: a display name
        // "stored curse" matches curse and stored and is accepted, even though the underscore form
        // stored_curse is missing.
        boolean curseLike = all.contains("curse") || all.contains("spirit");
        boolean storageLike = containsAny(all, "stored", "storage", "stock", "slot", "capture", "captured", "absorb", "absorbed", "summon", "entity", "mob", "seal", "sealed", "data", "nbt");
        return curseLike && storageLike;
    }

    private static boolean containsAny(String source, String... needles) {
        if (source == null || source.isEmpty()) return false;
        for (String needle : needles) {
            if (needle != null && !needle.isEmpty() && source.contains(needle)) return true;
        }
        return false;
    }

    private static boolean isCursedSpiritManipulationPlayer(ServerPlayer player) {
        if (player == null) return false;

        // A kit name containing geto, cursed_spirit or curse_spirit is enough; otherwise the
        // capability fields are checked.
        String kit = RPGData.selectedKit(player);
        if (kit != null) {
            String lower = kit.toLowerCase(Locale.ROOT);
            if (lower.equals("geto") || lower.equals("cursed_spirit_manipulation") || lower.contains("geto") || lower.contains("cursed_spirit") || lower.contains("curse_spirit")) {
                return true;
            }
        }

        try {
            Object vars = getJjcVars(player);
            if (vars == null) return false;
            // Each public field is tested: a name containing technique with a numeric value that
            // rounds to 1800, or a value whose text contains one of the phrases, returns true.
            for (Field field : vars.getClass().getFields()) {
                if (field == null) continue;
                String name = field.getName().toLowerCase(Locale.ROOT);
                Object value = field.get(vars);
                if ((name.contains("cursetechnique") || name.contains("technique")) && value instanceof Number n) {
                    long raw = Math.round(n.doubleValue());
                    if (raw == 1800L) return true;
                }
                String text = String.valueOf(value).toLowerCase(Locale.ROOT);
                if (text.contains("geto") || text.contains("cursed spirit manipulation") || text.contains("curse spirit manipulation") || text.contains("uzumaki")) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
            return false;
        }

        return false;
    }

    private static Object getJjcVars(ServerPlayer player) {
        if (player == null) return null;
        try {
            // The class is loaded by name, so when jujutsucraft is absent the catch returns null
            // and the player check falls back to false.
            Class<?> variablesClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            Object capability = variablesClass.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
            return player.getCapability((Capability) capability).orElse(null);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
