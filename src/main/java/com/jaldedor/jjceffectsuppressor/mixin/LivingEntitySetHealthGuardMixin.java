/*
 * Lets EffectBlocker veto any setHealth call on a living entity before it applies. A vetoed call
 * leaves health unchanged.
 */
package com.jaldedor.jjceffectsuppressor.mixin;

import com.jaldedor.jjceffectsuppressor.EffectBlocker;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class LivingEntitySetHealthGuardMixin {
    @Inject(method = "setHealth(F)V", at = @At("HEAD"), cancellable = true, require = 0)
    private void jjc_effect_suppressor$blockJjcPassiveHealthRaise(float health, CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        // The requested health is passed along with the entity, so the decision can depend on the
        // new value compared with the entity's state.
        if (EffectBlocker.shouldBlockJujutsuCraftPassiveSetHealth(self, health)) {
            ci.cancel();
        }
    }
}
