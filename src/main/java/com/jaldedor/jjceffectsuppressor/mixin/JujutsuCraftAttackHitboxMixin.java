/*
 * Gives three JujutsuCraft attack entity classes one fixed size by rewriting the result of their
 * dimensions method. @Pseudo and require = 0 let the game load when those classes or methods are
 * absent.
 */
package com.jaldedor.jjceffectsuppressor.mixin;

import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = {
        "net.mcreator.jujutsucraft.entity.EntityAttackSlashEntity",
        "net.mcreator.jujutsucraft.entity.EntityAttackSweepEntity",
        "net.mcreator.jujutsucraft.entity.EntityAttackStrikeEntity"
}, remap = false)
public abstract class JujutsuCraftAttackHitboxMixin {
    // Both method names are listed so the injection matches whichever one the target class has at
    // runtime. The injection runs at RETURN, so the pose argument and the computed value are
    // ignored.
    @Inject(method = {
                "m_6972_(Lnet/minecraft/world/entity/Pose;)Lnet/minecraft/world/entity/EntityDimensions;",
                "getDimensions(Lnet/minecraft/world/entity/Pose;)Lnet/minecraft/world/entity/EntityDimensions;"
            }, at = @At("RETURN"), cancellable = true, require = 0, remap = false)
    private void jjc_effect_suppressor$shrinkAttackHitbox(Pose pose, CallbackInfoReturnable<EntityDimensions> cir) {
        // Every pose gets the same dimensions, built from 0.24F and 0.24F.
        cir.setReturnValue(EntityDimensions.m_20395_(0.24F, 0.24F));
    }
}
