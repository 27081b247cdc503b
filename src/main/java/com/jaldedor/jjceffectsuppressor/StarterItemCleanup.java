/*
 * Each login, respawn or clone snapshots the stacks a server player holds and opens a countdown of
 * at least 80 ticks in the player's persistent data. While the count is positive, every END player
 * tick deletes matching starter items that are not in the snapshot, then decrements. The snapshot
 * lives in a static map keyed by UUID and compares stacks by object identity. It is dropped when
 * the count reaches zero or the player logs out.
 */
package com.jaldedor.jjceffectsuppressor;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Removes JujutsuCraft starter selection items from a player for a short period after login,
 * respawn and cloning. Items that look like Cursed Spirit Manipulation stored curses are
 * excluded from this cleanup, and so are the stacks the player already held when the cleanup window
 * opened: those are the player's own, not items handed out at login, respawn, cloning or selection.
 */
public final class StarterItemCleanup {
    /**
     * Held in memory only, never saved. The sets compare by identity: a stack object held at
     * snapshot time stays protected after moving to another slot, while a new stack of the same
     * item is not protected.
     */
    private static final Map<UUID, Set<ItemStack>> HELD_BEFORE = new HashMap<>();

    private StarterItemCleanup() {
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            schedule(player);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            schedule(player);
        }
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            schedule(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping the snapshot here makes the next login take a fresh one.
        HELD_BEFORE.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        int ticks = player.getPersistentData().m_128451_("jjces_starter_item_cleanup_ticks");
        // Outside the window the snapshot is discarded. rememberHeldStacks keeps any existing
        // snapshot, so without this the next schedule would reuse a stale one.
        if (ticks <= 0) {
            HELD_BEFORE.remove(player.m_20148_());
            return;
        }
        // Removal happens before the decrement. Example: a counter of 80 removes on 80 ticks while
        // writing 79 down to 0, and the tick after that drops the snapshot.
        remove(player);
        player.getPersistentData().m_128405_("jjces_starter_item_cleanup_ticks", ticks - 1);
    }

    private static void schedule(ServerPlayer player) {
        if (player == null) {
            return;
        }
        // The snapshot must be taken before the immediate removal below, or the player's own
        // starter-looking stacks would be deleted in this first pass.
        rememberHeldStacks(player);
        // Keeps the larger of the current counter and 80, so a second event inside an open window
        // never shortens it.
        player.getPersistentData().m_128405_("jjces_starter_item_cleanup_ticks",
                Math.max(player.getPersistentData().m_128451_("jjces_starter_item_cleanup_ticks"), 80));
        remove(player);
    }

    private static void remove(ServerPlayer player) {
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (isJjcStarterSelectionItem(stack) && !heldBefore(player, stack)) {
                player.m_150109_().m_6836_(i, ItemStack.f_41583_);
            }
        }

        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = player.m_6844_(slot);
            if (isJjcStarterSelectionItem(stack) && !heldBefore(player, stack)) {
                player.m_8061_(slot, ItemStack.f_41583_);
            }
        }
    }

    /** Remembers the stacks the player holds as the cleanup window opens; a window already open, clones included, keeps its first record. */
    public static void rememberHeldStacks(ServerPlayer player) {
        // Empty slots are recorded too, which has no effect because empty stacks never count as
        // starter items.
        HELD_BEFORE.computeIfAbsent(player.m_20148_(), id -> {
            Set<ItemStack> held = Collections.newSetFromMap(new IdentityHashMap<>());
            for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
                held.add(player.m_150109_().m_8020_(i));
            }
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                held.add(player.m_6844_(slot));
            }
            return held;
        });
    }

    public static boolean heldBefore(ServerPlayer player, ItemStack stack) {
        // A player with no snapshot gets an empty set, so nothing is protected for them.
        return HELD_BEFORE.getOrDefault(player.m_20148_(), Collections.emptySet()).contains(stack);
    }

    private static boolean isJjcStarterSelectionItem(ItemStack stack) {
        // Only non-empty stacks with a jujutsucraft id are considered.
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        if (id == null || !"jujutsucraft".equals(id.m_135827_())) {
            return false;
        }

        String path = id.m_135815_().toLowerCase(Locale.ROOT);
        String display = stack.m_41786_() == null ? "" : stack.m_41786_().getString().toLowerCase(Locale.ROOT);
        // The tag's text form is searched only when the stack has a tag; otherwise the NBT text is
        // empty.
        String nbt = stack.m_41782_() && stack.m_41783_() != null
                ? stack.m_41783_().toString().toLowerCase(Locale.ROOT)
                : "";
        // The exclusion is checked first, so a stack whose path is "geto_sword" is kept even
        // though "sword" appears in the list below.
        if (looksLikeCsmStoredCurseItem(path, display, nbt)) {
            return false;
        }
        if (isPhysicallyGiftedOrbItem(path, display)) {
            return true;
        }
        // Matches on the lower-cased id path alone; a path of "uniform_jacket" returns true here.
        if (path.contains("book") || path.contains("ctbook") || path.contains("cursed_technique")
                || path.contains("technique_book") || path.equals("item_insect") || path.startsWith("insect_armor")
                || path.contains("uniform")
                || path.contains("robe") || path.contains("jacket") || path.contains("clothes")
                || path.contains("armor") || path.contains("helmet") || path.contains("chestplate")
                || path.contains("leggings") || path.contains("boots") || path.contains("shoes")
                || path.contains("sword") || path.contains("katana") || path.contains("blade")
                || path.contains("weapon") || path.contains("cursed_tool")) {
            return true;
        }

        // Reached only when the path matched nothing. The display name must contain one of the
        // first three words and also one of the blade words, as in "yuta's katana".
        return (display.contains("yuta") || display.contains("okkotsu") || display.contains("rika"))
                && (display.contains("sword") || display.contains("katana") || display.contains("blade"));
    }

    /**
     * Returns true when the item id, display name or NBT looks like a Cursed Spirit Manipulation
     * or stored-curse item, so the starter cleanup leaves it alone.
     */
    private static boolean looksLikeCsmStoredCurseItem(String path, String display, String nbt) {
        // Joins the three strings with spaces and searches the joined text, so a match can come
        // from any of them, the NBT text included. Example: display "sealed curse" passes the last
        // rule through "curse" and "seal".
        String combined = (path == null ? "" : path) + " " + (display == null ? "" : display) + " " + (nbt == null ? "" : nbt);
        if (combined.contains("geto")
                || combined.contains("kenjaku")
                || combined.contains("csm")
                || combined.contains("uzumaki")) {
            return true;
        }
        if (combined.contains("cursed_spirit")
                || combined.contains("curse_spirit")
                || combined.contains("cursedspirit")) {
            return true;
        }
        if (combined.contains("stored_curse")
                || combined.contains("storedcurse")
                || combined.contains("captured_curse")
                || combined.contains("capturedcurse")
                || combined.contains("absorbed_curse")
                || combined.contains("absorbedcurse")) {
            return true;
        }
        return (combined.contains("curse") || combined.contains("spirit"))
                && (combined.contains("stored")
                || combined.contains("storage")
                || combined.contains("capture")
                || combined.contains("captured")
                || combined.contains("absorb")
                || combined.contains("absorbed")
                || combined.contains("seal")
                || combined.contains("sealed"));
    }

    /**
     * Null inputs become empty strings, and either the path or the display name may match.
     * Example: path "gifted_orb" matches through the orb-and-gifted rule.
     */
    private static boolean isPhysicallyGiftedOrbItem(String path, String display) {
        if (path == null) {
            path = "";
        }
        if (display == null) {
            display = "";
        }
        boolean pathMatch = path.contains("physically_gifted")
                || path.contains("physical_gifted")
                || path.contains("physicallygifted")
                || path.contains("physicalgifted")
                || (path.contains("orb") && path.contains("gifted"));
        boolean displayMatch = display.contains("physically gifted")
                || display.contains("physical gifted")
                || (display.contains("orb") && display.contains("gifted"));
        return pathMatch || displayMatch;
    }
}
