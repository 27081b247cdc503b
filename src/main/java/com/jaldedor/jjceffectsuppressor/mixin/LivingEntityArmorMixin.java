/*
 * Replaces the armor value of players with a value derived from EquipmentArmorUtil.equipmentArmor.
 * Non-player living entities keep the normal calculation.
 */
package com.jaldedor.jjceffectsuppressor.mixin;

import com.jaldedor.jjceffectsuppressor.EquipmentArmorUtil;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class LivingEntityArmorMixin {
    @Inject(method = "getArmorValue", at = @At("HEAD"), cancellable = true, require = 0)
    private void jjc_effect_suppressor$getArmorValue(CallbackInfoReturnable<Integer> cir) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (self instanceof Player player) {
            // The fractional result is turned into the int that getArmorValue returns via
            // Mth.m_14107_. Setting it at HEAD skips the original calculation entirely.
            cir.setReturnValue(Mth.m_14107_(EquipmentArmorUtil.equipmentArmor(player)));
        }
    }
}
