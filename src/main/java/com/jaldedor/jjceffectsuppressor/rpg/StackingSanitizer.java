/*
 * Periodically strips trivial tag entries from stackable minecraft-namespace items in each server
 * player's inventory, then merges stacks that have become identical. A command runs the same pass
 * on demand or inspects why the held item will not stack. onPlayerTick counts down a per-player
 * value in persistent data and calls sanitizeInventory every 40 ticks. sanitizeInventory cleans
 * each slot through sanitizeSafeVanillaStack, then calls mergeSafeVanillaStacks. Every path gates
 * on isSafeVanillaStackable, which shares containsMeaningfulVanillaTag's definition of which
 * entries are trivial.
 */
package com.jaldedor.jjceffectsuppressor.rpg;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Small cleanup safety net for normal/vanilla items that refuse to merge.
 *
 * Strips a stray empty Forge capability container, zero damage, or zero repair cost.
 * Only normal minecraft items are touched here. JJK effect items and modded items are left alone.
 */
public final class StackingSanitizer {
    /**
     * Persistent-data key holding each player's remaining ticks until the next automatic pass.
     */
    private static final String TICK_COUNTER = "jjces_stack_sanitize_ticks";

    private StackingSanitizer() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Permission level 0 lets any player run both forms; each returns 1 for a player source
        // and 0 for any other source, which gets no output.
        event.getDispatcher().register(Commands.m_82127_("jjcstackdebug")
                .requires(source -> source.m_6761_(0))
                .executes(ctx -> {
                    var src = ctx.getSource();
                    if (src.m_81373_() instanceof ServerPlayer sp) {
                        debugMainHand(sp);
                        return 1;
                    }
                    return 0;
                })
                .then(Commands.m_82127_("fix").executes(ctx -> {
                    var src = ctx.getSource();
                    if (src.m_81373_() instanceof ServerPlayer sp) {
                        // Report mode adds a gray notice only when nothing changed, and in that
                        // case the yellow count below follows it showing 0.
                        int changed = sanitizeInventory(sp, true);
                        sp.m_213846_(Component.m_237113_("JJC stack sanitizer touched " + changed + " vanilla stack(s).").m_130940_(ChatFormatting.YELLOW));
                        return 1;
                    }
                    return 0;
                })));
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer sp)) return;
        // A missing key reads as 0, so the first tick computes -1 and sanitizes at once. After
        // that the stored value runs 40, 39 ... 1, and the tick that computes 0 sanitizes again,
        // giving one pass every 40 ticks.
        int ticks = sp.getPersistentData().m_128451_(TICK_COUNTER) - 1;
        if (ticks > 0) {
            sp.getPersistentData().m_128405_(TICK_COUNTER, ticks);
            return;
        }
        sp.getPersistentData().m_128405_(TICK_COUNTER, 40);
        sanitizeInventory(sp, false);
    }

    /**
     * Returns cleaned stacks plus individual merge moves, so one slot can count more than once: a
     * stack that is cleaned and then absorbs two other stacks adds 3.
     */
    private static int sanitizeInventory(ServerPlayer player, boolean report) {
        if (player == null) return 0;
        Inventory inv = player.m_150109_();
        int changed = 0;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack stack = inv.m_8020_(i);
            if (sanitizeSafeVanillaStack(stack)) changed++;
        }
        // After clearing useless stray data, let obviously identical vanilla stacks settle themselves.
        // This keeps the safety net stupid simple and avoids touching any modded/JJC item behavior.
        changed += mergeSafeVanillaStacks(inv);
        if (report && changed <= 0) {
            player.m_213846_(Component.m_237113_("No safe vanilla stacks needed cleanup.").m_130940_(ChatFormatting.GRAY));
        }
        return changed;
    }

    /**
     * Edits a copy and writes it back only when accepted, so an early false return leaves the
     * stack's tag unchanged.
     */
    private static boolean sanitizeSafeVanillaStack(ItemStack stack) {
        if (!isSafeVanillaStackable(stack)) return false;
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return false;
        CompoundTag cleaned = tag.m_6426_();
        boolean changed = false;
        // 10 = compound tag type, 99 = any numeric tag type
        if (cleaned.m_128425_("ForgeCaps", 10) && cleaned.m_128469_("ForgeCaps").m_128456_()) {
            cleaned.m_128473_("ForgeCaps");
            changed = true;
        }
        if (cleaned.m_128425_("Damage", 99) && cleaned.m_128451_("Damage") == 0) {
            cleaned.m_128473_("Damage");
            changed = true;
        }
        if (cleaned.m_128425_("RepairCost", 99) && cleaned.m_128451_("RepairCost") == 0) {
            cleaned.m_128473_("RepairCost");
            changed = true;
        }
        // When only trivial entries were present, the tag is removed entirely rather than left as
        // an empty compound, so the stack ends with no tag at all.
        if (cleaned.m_128456_()) {
            stack.m_41751_(null);
            return true;
        }
        if (!changed) return false;
        // If anything beyond the trivial entries remains, the original tag stays untouched.
        if (containsMeaningfulVanillaTag(cleaned)) return false;
        stack.m_41751_(cleaned.m_128456_() ? null : cleaned);
        return true;
    }

    private static int mergeSafeVanillaStacks(Inventory inv) {
        int changes = 0;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack target = inv.m_8020_(i);
            if (!isSafeVanillaStackable(target) || target.m_41619_()) continue;
            // The cap is the smaller of the item's own stack limit and the inventory's limit.
            int max = Math.min(target.m_41741_(), inv.m_6893_());
            if (target.m_41613_() >= max) continue;
            // Only later slots feed a given slot, so items collect toward lower slot indices.
            for (int j = i + 1; j < inv.m_6643_(); j++) {
                ItemStack source = inv.m_8020_(j);
                if (!isSafeVanillaStackable(source) || source.m_41619_()) continue;
                if (!ItemStack.m_150942_(target, source)) continue;
                // Moves only what fits. For example, a target of 40 and a source of 30 under a cap
                // of 64 moves 24, leaving 64 and 6. Each move counts as one change.
                int move = Math.min(max - target.m_41613_(), source.m_41613_());
                if (move <= 0) continue;
                target.m_41769_(move);
                source.m_41774_(move);
                if (source.m_41619_()) inv.m_6836_(j, ItemStack.f_41583_);
                changes++;
                if (target.m_41613_() >= max) break;
            }
        }
        return changes;
    }

    private static boolean isSafeVanillaStackable(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        if (stack.m_41741_() <= 1) return false; // never merge/delete nonstackable items
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        // Only items registered under the minecraft namespace qualify; modded items stop here.
        if (id == null || !"minecraft".equals(id.m_135827_())) return false;
        if (stack.m_41763_() || stack.m_41768_()) return false; // keep useful vanilla tools/enchanted gear intact
        if (stack.m_41788_()) return false;
        CompoundTag tag = stack.m_41783_();
        // A stack whose tag holds anything beyond the trivial entries is never cleaned or merged.
        return tag == null || !containsMeaningfulVanillaTag(tag);
    }

    /**
     * Only an empty ForgeCaps compound, a numeric Damage of 0 and a numeric RepairCost of 0 are
     * trivial, and any other key returns true. For example, {Damage:0, display:{...}} is
     * meaningful because of display. A null or empty tag is not meaningful.
     */
    private static boolean containsMeaningfulVanillaTag(CompoundTag tag) {
        if (tag == null || tag.m_128456_()) return false;
        for (String key : tag.m_128431_()) {
            String k = key == null ? "" : key;
            if (k.equals("ForgeCaps") && tag.m_128425_(k, 10) && tag.m_128469_(k).m_128456_()) continue;
            if (k.equals("Damage") && tag.m_128425_(k, 99) && tag.m_128451_(k) == 0) continue;
            if (k.equals("RepairCost") && tag.m_128425_(k, 99) && tag.m_128451_(k) == 0) continue;
            return true;
        }
        return false;
    }

    /**
     * Compares the held stack with the first other non-empty slot holding the same item, ignoring
     * tags. It then prints both tags, both equality checks and a per-key difference list.
     */
    private static void debugMainHand(ServerPlayer player) {
        ItemStack hand = player.m_21120_(InteractionHand.MAIN_HAND);
        if (hand == null || hand.m_41619_()) {
            player.m_213846_(Component.m_237113_("Hold the item you want to compare, then run /jjcstackdebug.").m_130940_(ChatFormatting.YELLOW));
            return;
        }

        ItemStack match = ItemStack.f_41583_;
        int matchSlot = -1;
        Inventory inv = player.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack other = inv.m_8020_(i);
            // The reference comparison skips the held stack's own slot, which this scan also
            // visits.
            if (other == hand || other.m_41619_()) continue;
            if (ItemStack.m_41656_(hand, other)) {
                match = other;
                matchSlot = i;
                break;
            }
        }

        ResourceLocation handId = BuiltInRegistries.f_257033_.m_7981_(hand.m_41720_());
        player.m_213846_(Component.m_237113_("==== JJC Stack Debug ====").m_130940_(ChatFormatting.GOLD));
        player.m_213846_(Component.m_237113_("Held item: " + handId + " x" + hand.m_41613_()).m_130940_(ChatFormatting.GRAY));
        player.m_213846_(Component.m_237113_("Held tag: " + tagText(hand)).m_130940_(ChatFormatting.GRAY));

        if (match.m_41619_()) {
            player.m_213846_(Component.m_237113_("No other inventory stack with the same item ID was found.").m_130940_(ChatFormatting.YELLOW));
            return;
        }

        player.m_213846_(Component.m_237113_("Compared slot: " + matchSlot + " x" + match.m_41613_()).m_130940_(ChatFormatting.GRAY));
        player.m_213846_(Component.m_237113_("Compared tag: " + tagText(match)).m_130940_(ChatFormatting.GRAY));
        player.m_213846_(Component.m_237113_("Same item: " + ItemStack.m_41656_(hand, match)).m_130940_(ChatFormatting.GRAY));
        player.m_213846_(Component.m_237113_("Same item + tags: " + ItemStack.m_150942_(hand, match))
                .m_130940_(ItemStack.m_150942_(hand, match) ? ChatFormatting.GREEN : ChatFormatting.RED));

        List<String> diffs = tagDiff(hand.m_41783_(), match.m_41783_());
        if (diffs.isEmpty()) {
            player.m_213846_(Component.m_237113_("NBT looks identical. If it still will not stack, another capability or item rule is involved.").m_130940_(ChatFormatting.YELLOW));
        } else {
            player.m_213846_(Component.m_237113_("NBT differences: " + String.join(", ", diffs)).m_130940_(ChatFormatting.RED));
        }
    }

    /**
     * Tag text longer than 240 characters is cut to 240 and ends with "...".
     */
    private static String tagText(ItemStack stack) {
        if (stack == null || !stack.m_41782_() || stack.m_41783_() == null) return "<none>";
        String s = stack.m_41783_().toString();
        if (s.length() > 240) return s.substring(0, 240) + "...";
        return s;
    }

    /**
     * Compares key by key using each value's string form, treating a null tag as empty. The result
     * is empty when both sides are null or empty. Each entry says whether only the held stack has
     * the key, only the compared one has it, or the values differ.
     */
    private static List<String> tagDiff(CompoundTag a, CompoundTag b) {
        List<String> out = new ArrayList<>();
        if ((a == null || a.m_128456_()) && (b == null || b.m_128456_())) return out;
        CompoundTag left = a == null ? new CompoundTag() : a;
        CompoundTag right = b == null ? new CompoundTag() : b;
        for (String key : left.m_128431_()) {
            if (!right.m_128441_(key)) {
                out.add("only held has " + key);
            } else if (!String.valueOf(left.m_128423_(key)).equals(String.valueOf(right.m_128423_(key)))) {
                out.add("different " + key);
            }
        }
        for (String key : right.m_128431_()) {
            if (!left.m_128441_(key)) out.add("only compared has " + key);
        }
        return out;
    }
}
