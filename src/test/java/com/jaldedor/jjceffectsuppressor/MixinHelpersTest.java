/*
 * Checks two helpers used by mixins against a dedicated-server Host player: EquipmentArmorUtil's
 * armor and toughness totals from worn items, and EffectBlocker's guard on health set by
 * JujutsuCraft's PlayerPhysicalAbilityProcedure. The armor test builds items whose modifiers
 * depend on the slot queried, so a total that read the wrong slot would come out different. The
 * health test overrides the player's m_21153_ so that each call goes through the guard first.
 */
package com.jaldedor.jjceffectsuppressor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.jaldedor.jjceffectsuppressor.example.Host;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.mcreator.jujutsucraft.procedures.PlayerPhysicalAbilityProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;

import org.junit.jupiter.api.Test;

class MixinHelpersTest {
    /** Armor mixin: armor and toughness come from worn equipment only — additions times base and total multipliers, never below 0. */
    @Test
    void equipmentArmorFromModifiersOfWornSlots() {
        ServerPlayer p = new Host(Dist.DEDICATED_SERVER).join("Armored", false);
        Attribute armor = Attributes.f_22284_;
        p.m_8061_(EquipmentSlot.CHEST, worn(EquipmentSlot.CHEST,
                ImmutableMultimap.of(armor, modifier(6.0, Operation.ADDITION), Attributes.f_22285_, modifier(2.0, Operation.ADDITION))));
        p.m_8061_(EquipmentSlot.HEAD, worn(EquipmentSlot.HEAD, ImmutableMultimap.of(armor, modifier(2.0, Operation.ADDITION),
                armor, modifier(0.5, Operation.MULTIPLY_TOTAL), armor, modifier(1.0, Operation.MULTIPLY_BASE))));
        // The attribute's base is set to 10, yet 24 is expected next, so the base value plays no
        // part in the equipment total.
        p.m_21051_(armor).m_22100_(10.0);
        // Worked: additions 6 + 2 = 8; MULTIPLY_BASE 1.0 gives 8 × 2 = 16; MULTIPLY_TOTAL 0.5
        // gives 16 × 1.5 = 24. Each item also reports +10 armor for every other slot, which would
        // raise the total if it were read.
        assertEquals(24.0, EquipmentArmorUtil.equipmentArmor(p));
        // Toughness comes only from the chest item's +2.
        assertEquals(2.0, EquipmentArmorUtil.equipmentArmorToughness(p));

        // The feet item adds −20, so (8 − 20) × 2 × 1.5 = −36, which the helper floors at 0.
        p.m_8061_(EquipmentSlot.FEET, worn(EquipmentSlot.FEET, ImmutableMultimap.of(armor, modifier(-20.0, Operation.ADDITION))));
        assertEquals(0.0, EquipmentArmorUtil.equipmentArmor(p));
    }

    /** An item whose attribute modifiers are its own, as vanilla armor's are: these in its slot, +10 armor in any other. */
    private static ItemStack worn(EquipmentSlot own, Multimap<Attribute, AttributeModifier> modifiers) {
        // An anonymous Item subclass lets m_7167_ answer differently per slot.
        return new ItemStack(new Item(new Item.Properties()) {
            @Override
            public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
                return slot == own ? modifiers : ImmutableMultimap.of(Attributes.f_22284_, modifier(10.0, Operation.ADDITION));
            }
        });
    }

    private static AttributeModifier modifier(double amount, Operation operation) {
        return new AttributeModifier(UUID.randomUUID(), "armor", amount, operation);
    }

    /** Set-health guard mixin: a raise made by JJC's PlayerPhysicalAbilityProcedure is refused; other heals and any lowering pass. */
    @Test
    void passiveSetHealthGuardBlocksOnlyJujutsuCraftPassiveRaises() {
        Host host = new Host(Dist.DEDICATED_SERVER);
        // An anonymous subclass whose m_21153_ applies the value only when
        // EffectBlocker.shouldBlockJujutsuCraftPassiveSetHealth returns false, so every health set
        // in this test passes through the guard.
        ServerPlayer p = new ServerPlayer(host.server, host.overworld(), new GameProfile(UUID.randomUUID(), "Gifted")) {
            @Override
            public void m_21153_(float health) {
                if (!EffectBlocker.shouldBlockJujutsuCraftPassiveSetHealth(this, health)) {
                    super.m_21153_(health);
                }
            }
        };
        p.m_21153_(10.0F);
        // Any health change the procedure makes through m_21153_ must be refused, so health stays
        // at 10.
        PlayerPhysicalAbilityProcedure.execute(host.overworld(), 0, 64, 0, p);
        assertEquals(10.0F, p.m_21223_());
        // Direct calls outside the procedure pass in both directions: a raise to 15, then a drop
        // to 5.
        p.m_21153_(15.0F);
        assertEquals(15.0F, p.m_21223_());
        p.m_21153_(5.0F);
        assertEquals(5.0F, p.m_21223_());
    }
}
