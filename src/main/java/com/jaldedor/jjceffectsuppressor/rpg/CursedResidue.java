/*
 * Creates, recognizes, counts, removes and hands out "Cursed Residue": a vanilla item stack marked
 * with the boolean TAG and given a dark-purple custom name. isResidue checks both the item type
 * and the tag, so a plain item of that kind, even one renamed to match, does not count. count and
 * take scan the player's f_35974_ inventory list, and give inserts stacks and drops whatever does
 * not fit.
 */
package com.jaldedor.jjceffectsuppressor.rpg;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class CursedResidue {

    public static final String TAG = "jjcrpg_cursed_residue";

    private CursedResidue() {}

    public static ItemStack stack(int amount) {
        // An amount below 1 still makes a stack of 1.
        ItemStack stack = new ItemStack(Items.f_42695_, Math.max(1, amount));
        CompoundTag tag = stack.m_41784_();
        tag.m_128379_(TAG, true);
        stack.m_41714_(Component.m_237113_("Cursed Residue").m_130940_(ChatFormatting.DARK_PURPLE));
        return stack;
    }

    public static boolean isResidue(ItemStack stack) {
        if (stack == null || stack.m_41619_() || !stack.m_150930_(Items.f_42695_)) {
            return false;
        }
        return stack.m_41782_() && stack.m_41783_().m_128471_(TAG);
    }

    public static int count(ServerPlayer player) {
        int count = 0;
        // Only slots in the inventory's f_35974_ list are counted.
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (isResidue(stack)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    public static boolean take(ServerPlayer player, int amount) {
        if (amount <= 0) {
            return true;
        }
        // The total is checked first, so either the whole amount is removed or nothing is; zero or
        // negative amounts succeed with no change.
        if (count(player) < amount) {
            return false;
        }
        int remaining = amount;
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (remaining <= 0) {
                break;
            }
            if (!isResidue(stack)) {
                continue;
            }
            // Stacks are drained in slot order: taking 10 from stacks of 4 and 20 empties the
            // first and leaves 14 in the second.
            int remove = Math.min(remaining, stack.m_41613_());
            stack.m_41774_(remove);
            remaining -= remove;
        }
        return true;
    }

    public static void give(ServerPlayer player, int amount) {
        int remaining = Math.max(0, amount);
        while (remaining > 0) {
            // Items are handed out in stacks of at most 64: 150 becomes 64, 64 and 22.
            int give = Math.min(64, remaining);
            ItemStack stack = stack(give);
            // If insertion fails or leaves part of the stack behind, the remainder is dropped for
            // the player.
            if (!player.m_150109_().m_36054_(stack) || !stack.m_41619_()) {
                player.m_36176_(stack, false);
            }
            remaining -= give;
        }
    }
}
