/*
 * Skips the static execute method of a fixed list of JujutsuCraft attack procedure classes
 * whenever CombatController says the acting entity's attack should be cancelled. One shared
 * injector is applied to every listed target, so each class must have an execute method with the
 * exact descriptor given. @Pseudo, remap = false and require = 0 let the game load when a listed
 * class or method is missing. In that case the other targets are still patched.
 */
package com.jaldedor.jjceffectsuppressor.mixin;

import com.jaldedor.jjceffectsuppressor.CombatController;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = {
        "net.mcreator.jujutsucraft.procedures.Attack4ConsecutiveAttacksProcedure",
        "net.mcreator.jujutsucraft.procedures.AttackBeastProcedure",
        "net.mcreator.jujutsucraft.procedures.AttackBiteProcedure",
        "net.mcreator.jujutsucraft.procedures.AttackContinueHigurumaProcedure",
        "net.mcreator.jujutsucraft.procedures.AttackContinueProcedure",
        "net.mcreator.jujutsucraft.procedures.AttackGreatSerpentProcedure",
        "net.mcreator.jujutsucraft.procedures.AttackGroundBiteProcedure",
        "net.mcreator.jujutsucraft.procedures.AttackJumpProcedure",
        "net.mcreator.jujutsucraft.procedures.AttackNue2Procedure",
        "net.mcreator.jujutsucraft.procedures.AttackNueProcedure",
        "net.mcreator.jujutsucraft.procedures.AttackOverheadHigurumaProcedure",
        "net.mcreator.jujutsucraft.procedures.AttackOverheadProcedure",
        "net.mcreator.jujutsucraft.procedures.AttackOverheadRubblesProcedure",
        "net.mcreator.jujutsucraft.procedures.AttackOverheadSuperProcedure",
        "net.mcreator.jujutsucraft.procedures.AttackPiecingOxProcedure",
        "net.mcreator.jujutsucraft.procedures.AttackProjectionSorceryProcedure",
        "net.mcreator.jujutsucraft.procedures.AttackRifleProcedure",
        "net.mcreator.jujutsucraft.procedures.AttackSpeedProcedure",
        "net.mcreator.jujutsucraft.procedures.AttackStrongMahitoProcedure",
        "net.mcreator.jujutsucraft.procedures.AttackStrongOkkotsuProcedure",
        "net.mcreator.jujutsucraft.procedures.AttackStrongProcedure",
        "net.mcreator.jujutsucraft.procedures.AttackStrongPunchProcedure",
        "net.mcreator.jujutsucraft.procedures.AttackStrongSwordProcedure",
        "net.mcreator.jujutsucraft.procedures.AttackTackleFlyingProcedure",
        "net.mcreator.jujutsucraft.procedures.AttackTackleProcedure",
        "net.mcreator.jujutsucraft.procedures.AttackTodoBlackFlashProcedure",
        "net.mcreator.jujutsucraft.procedures.AttackWeakProcedure",
        "net.mcreator.jujutsucraft.procedures.AttackWeakPunchProcedure",
        "net.mcreator.jujutsucraft.procedures.AttackWeakSwordProcedure"
}, remap = false)
public abstract class JujutsuCraftAttackProcedureStaggerMixin {
    // The descriptor requires (LevelAccessor, double, double, double, Entity) returning void. A
    // listed procedure whose execute method has another parameter list is left unpatched, and no
    // error is reported because require = 0. The handler is static to match the static target
    // method.
    @Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
            at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void jjc_effect_suppressor$cancelNpcAttackWhileStaggered(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Only the entity argument is checked; the world and coordinates are passed through
        // unused. When the check returns true, ci.cancel() skips the whole procedure body, so none
        // of its effects happen for that call. Otherwise the original body runs unchanged.
        if (CombatController.shouldCancelJjcMobAttackProcedure(entity)) ci.cancel();
    }
}
