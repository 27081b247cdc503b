/*
 * Computes how much a player's equipped items alone add to one attribute, from the modifiers that
 * each non-empty equipment-slot stack declares for that slot; the two public methods differ only
 * in which attribute they pass.
 */
package com.jaldedor.jjceffectsuppressor;

import com.google.common.collect.Multimap;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class EquipmentArmorUtil {
    private EquipmentArmorUtil() {
    }

    public static double equipmentArmor(Player player) {
        return equipmentAttributeValue(player, Attributes.f_22284_);
    }

    public static double equipmentArmorToughness(Player player) {
        return equipmentAttributeValue(player, Attributes.f_22285_);
    }

    /**
     * Starts from zero, not from the player's own attribute value, so only gear counts. ADDITION
     * amounts are summed, MULTIPLY_BASE amounts are summed and scale that sum, and each
     * MULTIPLY_TOTAL multiplies by (1 + amount). Example: additions 3 and 5, one MULTIPLY_BASE of
     * 0.1 and one MULTIPLY_TOTAL of 0.5 give 8 × 1.1 × 1.5 = 13.2.
     */
    private static double equipmentAttributeValue(Player player, Attribute attribute) {
        double added = 0.0D;
        double multipliedBase = 0.0D;
        double multiplied = 1.0D;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = player.m_6844_(slot);
            if (stack.m_41619_()) {
                continue;
            }
            Multimap<Attribute, AttributeModifier> modifiers = stack.m_41638_(slot);
            for (AttributeModifier modifier : modifiers.get(attribute)) {
                if (modifier.m_22217_() == AttributeModifier.Operation.ADDITION) {
                    added += modifier.m_22218_();
                } else if (modifier.m_22217_() == AttributeModifier.Operation.MULTIPLY_BASE) {
                    multipliedBase += modifier.m_22218_();
                } else if (modifier.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL) {
                    multiplied *= 1.0D + modifier.m_22218_();
                }
            }
        }
        // Negative amounts can push the product below zero; the result is clamped to 0.
        return Math.max(0.0D, added * (1.0D + multipliedBase) * multiplied);
    }
}
