package com.jaldedor.jjceffectsuppressor.rpg;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Keeps CSM stored curse stacks of Geto players through death while still dropping
 * the player's other original inventory items.
 *
 *  - Only players with the Geto/Cursed Spirit Manipulation CSM RPG kit are touched.
 *  - KeepInventory is enabled only while we are inside LivingDeath -> LivingDrops, so the dead player
 *    keeps the inventory; the GameRule is restored there, before the death screen.
 *  - At LivingDeath HIGHEST, all normal non-CSM stacks are snapshotted together with the death position.
 *  - At PlayerClone LOWEST, the new inventory takes the kept stacks. We remove the stacks matching
 *    the snapshot from the new inventory and place the saved normal drops at the death position.
 */
public final class GetoKeepInventoryCloneShim {
    /**
     * Persistent-data flag set when this shim has switched the keepInventory rule on for the
     * player. restoreIfNeeded acts only while it is set.
     */
    private static final String ACTIVE = "jjces_csm_keepinv_clone_shim_active";
    /**
     * Value the rule is set back to. Both claiming handlers store false, because each returns
     * early when the rule is already on.
     */
    private static final String ORIGINAL = "jjces_csm_keepinv_clone_shim_original";
    /**
     * Keyed by the dead player's UUID. An entry lives from LivingDeath until afterClone removes
     * it, and its presence tells beforeClone that the death path already handled this player.
     */
    private static final Map<UUID, DeathSnapshot> DEATH_SNAPSHOTS = new HashMap<>();

    private GetoKeepInventoryCloneShim() {}

    /**
     * HIGHEST, so the snapshot and the rule change happen before lower-priority death handlers
     * run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void beforeDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!isCursedSpiritManipulationPlayer(player)) return;

        try {
            GameRules.BooleanValue keepInventory = player.m_284548_()
                    .m_46469_()
                    .m_46170_(GameRules.f_46133_);

            // When keepInventory is already on, nothing is snapshotted or claimed, so a rule
            // turned on elsewhere is never turned off by this class.
            if (keepInventory.m_46223_()) return;

            // Snapshot before other handlers can mutate or clear the inventory.
            DeathSnapshot snapshot = DeathSnapshot.capture(player);
            // A second death before the clone replaces the earlier snapshot for the same UUID.
            DEATH_SNAPSHOTS.put(player.m_20148_(), snapshot);

            // The flags are written before the rule is flipped, so any later restoreIfNeeded call
            // finds them.
            player.getPersistentData().m_128379_(ACTIVE, true);
            player.getPersistentData().m_128379_(ORIGINAL, false);
            keepInventory.m_46246_(true, player.m_20194_());
        } catch (Throwable ignored) {
            // Never break death handling; GetoCurseDeathPreserver remains as the fallback.
        }
    }

    /**
     * The saved normal drops are dropped manually at PlayerClone LOWEST, so while the shim is
     * active every LivingDrops list for this player is cleared. The inventory is kept by then,
     * so the GameRule is restored here instead of staying on until the player respawns.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDropsWhileShimmed(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Only deaths claimed by beforeDeath reach the clearing. Once restoreIfNeeded below
        // removes ACTIVE, later drop events for this player pass through.
        if (!player.getPersistentData().m_128471_(ACTIVE)) return;
        if (event.getDrops() != null) event.getDrops().clear();
        restoreIfNeeded(player);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void beforeClone(PlayerEvent.Clone event) {
        // Only death clones are handled; other clones return here untouched.
        if (event == null || !event.isWasDeath()) return;
        if (!(event.getEntity() instanceof ServerPlayer newPlayer)) return;
        // Either the old or the new instance having the CSM kit is enough.
        if (!isCursedSpiritManipulationPlayer(event.getOriginal()) && !isCursedSpiritManipulationPlayer(newPlayer)) return;

        // Skip if the shim is already active or the death handler already took a snapshot.
        if (newPlayer.getPersistentData().m_128471_(ACTIVE)) return;
        // On the death path ACTIVE was already cleared at LivingDrops, so the snapshot is the only
        // sign the death was handled. Without this check the rule would be switched on a second
        // time here.
        if (DEATH_SNAPSHOTS.containsKey(event.getOriginal().m_20148_())) return;
        try {
            GameRules.BooleanValue keepInventory = newPlayer.m_284548_()
                    .m_46469_()
                    .m_46170_(GameRules.f_46133_);

            // If the gamerule is already enabled, respect it and do not claim it for restore.
            boolean original = keepInventory.m_46223_();
            if (original) return;

            // Flags go on the new player's data, so the restore in afterClone finds them on
            // newPlayer.
            newPlayer.getPersistentData().m_128379_(ACTIVE, true);
            newPlayer.getPersistentData().m_128379_(ORIGINAL, false);
            keepInventory.m_46246_(true, newPlayer.m_20194_());
        } catch (Throwable ignored) {
            // Fall back to normal clone behavior.
        }
    }

    /**
     * LOWEST, so this runs after other Clone handlers, including beforeClone at HIGHEST.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void afterClone(PlayerEvent.Clone event) {
        if (event == null) return;
        if (!(event.getEntity() instanceof ServerPlayer newPlayer)) return;

        DeathSnapshot snapshot = null;
        try {
            // Removing the entry means each snapshot is applied at most once.
            snapshot = DEATH_SNAPSHOTS.remove(event.getOriginal().m_20148_());
            if (snapshot != null) {
                // The GameRule was restored at LivingDrops, so the kept inventory is copied over here.
                newPlayer.m_150109_().m_36006_(event.getOriginal().m_150109_());
                // Takes the normal items' counts out of the copied inventory and drops them at the
                // death spot, so the CSM curse stacks stay with the player.
                snapshot.dropNormalInventoryAndRemoveKeptCopies(newPlayer);
            }
        } catch (Throwable ignored) {
            // If something in our manual handling fails, still restore the gamerule below.
        } finally {
            // Restore the global rule right after the clone instead of waiting for the respawn event.
            restoreIfNeeded(newPlayer);
            // Also clear it on the original entity instance.
            if (event.getOriginal() != null) {
                try { restoreIfNeeded(event.getOriginal()); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Last chance to restore when the flag outlived the clone handlers.
     */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        restoreIfNeeded(player);
    }

    /**
     * Restores the rule only when ACTIVE is set. Both keys are removed before the rule is written,
     * so a failed write still clears the flag and a repeated call does nothing. A missing ORIGINAL
     * reads as false.
     */
    private static void restoreIfNeeded(Player player) {
        if (player == null) return;
        CompoundTag data = player.getPersistentData();
        if (!data.m_128471_(ACTIVE)) return;

        boolean original = data.m_128471_(ORIGINAL);
        data.m_128473_(ACTIVE);
        data.m_128473_(ORIGINAL);

        try {
            // For a Player that is not a ServerPlayer, the flags are cleared but the rule is left
            // as it is.
            if (player instanceof ServerPlayer serverPlayer) {
                serverPlayer.m_284548_()
                        .m_46469_()
                        .m_46170_(GameRules.f_46133_)
                        .m_46246_(original, serverPlayer.m_20194_());
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Dimension and position at death, plus copies of every non-empty stack that is not a CSM
     * stored curse.
     */
    private static final class DeathSnapshot {
        private final ResourceKey<Level> dimension;
        private final double x;
        private final double y;
        private final double z;
        private final List<ItemStack> normalDrops;

        private DeathSnapshot(ResourceKey<Level> dimension, double x, double y, double z, List<ItemStack> normalDrops) {
            this.dimension = dimension;
            this.x = x;
            this.y = y;
            this.z = z;
            this.normalDrops = normalDrops;
        }

        static DeathSnapshot capture(ServerPlayer player) {
            List<ItemStack> drops = new ArrayList<>();
            Inventory inv = player.m_150109_();
            for (int i = 0; i < inv.m_6643_(); i++) {
                ItemStack stack = inv.m_8020_(i);
                if (stack == null || stack.m_41619_()) continue;
                if (isCsmStoredCurseStack(stack)) continue;
                // Copies, so later changes to the live inventory stacks do not alter the snapshot.
                drops.add(stack.m_41777_());
            }
            return new DeathSnapshot(player.m_9236_().m_46472_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), drops);
        }

        void dropNormalInventoryAndRemoveKeptCopies(ServerPlayer newPlayer) {
            if (newPlayer == null || normalDrops == null || normalDrops.isEmpty()) return;

            // All removals finish before any item is spawned. Each snapshot stack removes its own
            // count. For example, saved stacks of 64 and 10 of one item take 74 in total from the
            // matching slots.
            for (ItemStack drop : normalDrops) {
                // A copy is passed so the stored stack itself is never touched.
                removeMatching(newPlayer, drop.m_41777_());
            }

            // When the death dimension's level is not found, the items spawn in the new player's
            // current level at the saved coordinates.
            ServerLevel level = newPlayer.f_8924_.m_129880_(dimension);
            if (level == null) level = newPlayer.m_284548_();

            for (ItemStack drop : normalDrops) {
                if (drop == null || drop.m_41619_()) continue;
                // Each item spawns 0.25 blocks above the death position.
                ItemEntity item = new ItemEntity(level, x, y + 0.25D, z, drop.m_41777_());
                item.m_32010_(40); // short pickup delay
                level.m_7967_(item);
            }
        }

        /**
         * Takes up to toRemove's count from the matching slots in slot order, and empties any slot
         * that reaches zero. For example, removing 20 from slots holding 16 and 8 empties the
         * first slot and leaves 4 in the second. If fewer are found, the shortfall is ignored.
         */
        private static void removeMatching(ServerPlayer player, ItemStack toRemove) {
            if (player == null || toRemove == null || toRemove.m_41619_()) return;
            Inventory inv = player.m_150109_();
            int remaining = toRemove.m_41613_();
            for (int i = 0; i < inv.m_6643_() && remaining > 0; i++) {
                ItemStack stack = inv.m_8020_(i);
                if (stack == null || stack.m_41619_()) continue;
                if (!ItemStack.m_150942_(stack, toRemove)) continue;

                int take = Math.min(remaining, stack.m_41613_());
                stack.m_41774_(take);
                remaining -= take;
                if (stack.m_41619_()) inv.m_6836_(i, ItemStack.f_41583_);
            }
        }
    }

    /**
     * Keyword test on the lowercased registry path, display name and tag text of a jujutsucraft
     * item. The exclusion list runs first, so an item whose text holds both "curse" and "sword" is
     * never treated as a stored curse.
     */
    private static boolean isCsmStoredCurseStack(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        if (id == null || !"jujutsucraft".equals(id.m_135827_())) return false;

        String path = id.m_135815_().toLowerCase(Locale.ROOT);
        String display = stack.m_41786_() == null ? "" : stack.m_41786_().getString().toLowerCase(Locale.ROOT);
        String nbt = stack.m_41782_() && stack.m_41783_() != null
                ? stack.m_41783_().toString().toLowerCase(Locale.ROOT)
                : "";
        String all = path + " " + display + " " + nbt;

        // Explicit CSM non-curse cases. These must never be treated as stored curses.
        if (containsAny(all, "sukuna", "finger", "book", "ctbook", "technique_book", "uniform", "robe", "jacket", "clothes", "armor", "helmet", "chestplate", "leggings", "boots", "shoes", "sword", "katana", "blade", "weapon", "cursed_tool", "physically gifted", "physical gifted")) {
            return false;
        }

        if (containsAny(all, "geto", "kenjaku", "csm", "uzumaki", "cursed_spirit", "curse_spirit", "cursedspirit", "curseball", "curse_ball", "stored_curse", "storedcurse", "captured_curse", "capturedcurse", "absorbed_curse", "absorbedcurse")) {
            return true;
        }

        // The last resort needs both a curse word and a storage word. For example, "curse_storage"
        // matches, while "curse" on its own does not.
        boolean curseLike = all.contains("curse") || all.contains("spirit");
        boolean storageLike = containsAny(all, "stored", "storage", "stock", "slot", "capture", "captured", "absorb", "absorbed", "summon", "entity", "mob", "seal", "sealed", "data", "nbt");
        return curseLike && storageLike;
    }

    /**
     * Returns false for a null or empty source. Null or empty needles are skipped.
     */
    private static boolean containsAny(String source, String... needles) {
        if (source == null || source.isEmpty()) return false;
        for (String needle : needles) {
            if (needle != null && !needle.isEmpty() && source.contains(needle)) return true;
        }
        return false;
    }

    /**
     * Checks the selected RPG kit name first, then the jujutsucraft player-variables capability.
     * An exception in the capability check counts as not a CSM player.
     */
    private static boolean isCursedSpiritManipulationPlayer(Player player) {
        if (player == null) return false;

        try {
            if (player instanceof ServerPlayer serverPlayer) {
                String kit = RPGData.selectedKit(serverPlayer);
                if (kit != null) {
                    String lower = kit.toLowerCase(Locale.ROOT);
                    // Substring matches, so any kit name containing "geto", "cursed_spirit" or
                    // "curse_spirit" qualifies.
                    if (lower.equals("geto") || lower.equals("cursed_spirit_manipulation") || lower.contains("geto") || lower.contains("cursed_spirit") || lower.contains("curse_spirit")) {
                        return true;
                    }
                }
            }
        } catch (Throwable ignored) {
            // Fall through to the capability check.
        }

        try {
            Object vars = getJjcVars(player);
            if (vars == null) return false;

            for (Field field : vars.getClass().getFields()) {
                if (field == null) continue;
                String name = field.getName() == null ? "" : field.getName().toLowerCase(Locale.ROOT);
                Object value = field.get(vars);

                // Any public numeric field whose name contains "technique" is rounded and compared
                // with 1800, the same value as JakesTeams.CSM_BASE. For example, 1800.4 rounds to
                // 1800 and matches.
                if ((name.contains("cursetechnique") || name.contains("technique")) && value instanceof Number number) {
                    long raw = Math.round(number.doubleValue());
                    if (raw == 1800L) return true;
                }

                // Every public field, numbers included, is also tested as lowercased text.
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

    /**
     * Resolved by name through reflection. Returns null when the class, the field or the
     * capability value is absent.
     */
    private static Object getJjcVars(Player player) {
        if (player == null) return null;
        try {
            Class<?> variablesClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            Object capability = variablesClass.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
            return player.getCapability((Capability) capability).orElse(null);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
