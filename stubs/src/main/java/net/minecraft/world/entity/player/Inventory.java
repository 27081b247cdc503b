// Stand-in for Minecraft's player Inventory: 36 main slots, 4 armor slots and the offhand.
package net.minecraft.world.entity.player;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);
    public int f_35977_;
    public final Player f_35978_;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    private List<ItemStack> listFor(int slot) {
        return slot < 36 ? f_35974_ : slot < 40 ? f_35975_ : f_35976_;
    }

    private static int indexIn(int slot) {
        return slot < 36 ? slot : slot < 40 ? slot - 36 : slot - 40;
    }

    public int m_6643_() {
        return 41;
    }

    public ItemStack m_8020_(int slot) {
        if (slot < 0 || slot >= m_6643_()) {
            return ItemStack.f_41583_;
        }
        return listFor(slot).get(indexIn(slot));
    }

    public void m_6836_(int slot, ItemStack stack) {
        if (slot >= 0 && slot < m_6643_()) {
            listFor(slot).set(indexIn(slot), stack);
        }
    }

    public int m_6893_() {
        return 64;
    }

    /**
     * Does nothing here; the game's inventory counts each change in a counter.
     */
    public void m_6596_() {
    }

    /**
     * Creative players are not handled here; in creative the game empties the stack and returns
     * true even when nothing fit.
     */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        if (stack.m_41768_()) {
            int free = freeSlot();
            if (free < 0) {
                return false;
            }
            f_35974_.set(free, stack.m_41777_());
            stack.m_41774_(stack.m_41613_());
            return true;
        }
        int before;
        do {
            before = stack.m_41613_();
            addResource(stack);
        } while (!stack.m_41619_() && stack.m_41613_() < before);
        return stack.m_41613_() < before;
    }

    private void addResource(ItemStack stack) {
        int slot = slotWithRemainingSpace(stack);
        if (slot < 0) {
            slot = freeSlot();
        }
        if (slot < 0) {
            return;
        }
        ItemStack existing = m_8020_(slot);
        if (existing.m_41619_()) {
            int moved = Math.min(stack.m_41613_(), Math.min(stack.m_41741_(), m_6893_()));
            ItemStack placed = stack.m_41777_();
            placed.m_41774_(placed.m_41613_() - moved);
            m_6836_(slot, placed);
            stack.m_41774_(moved);
            return;
        }
        int space = Math.min(existing.m_41741_(), m_6893_()) - existing.m_41613_();
        int moved = Math.min(stack.m_41613_(), space);
        if (moved > 0) {
            existing.m_41769_(moved);
            stack.m_41774_(moved);
        }
    }

    private boolean hasRemainingSpaceForItem(ItemStack existing, ItemStack stack) {
        return !existing.m_41619_() && ItemStack.m_150942_(existing, stack) && existing.m_41741_() > 1
                && existing.m_41613_() < existing.m_41741_() && existing.m_41613_() < m_6893_();
    }

    private int slotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpaceForItem(m_8020_(f_35977_), stack)) {
            return f_35977_;
        }
        if (hasRemainingSpaceForItem(m_8020_(40), stack)) {
            return 40;
        }
        for (int i = 0; i < f_35974_.size(); i++) {
            if (hasRemainingSpaceForItem(f_35974_.get(i), stack)) {
                return i;
            }
        }
        return -1;
    }

    private int freeSlot() {
        for (int i = 0; i < f_35974_.size(); i++) {
            if (f_35974_.get(i).m_41619_()) {
                return i;
            }
        }
        return -1;
    }

    public void m_36006_(Inventory other) {
        for (int i = 0; i < m_6643_(); i++) {
            m_6836_(i, other.m_8020_(i));
        }
        f_35977_ = other.f_35977_;
    }
}
