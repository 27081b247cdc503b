/*
 * Routes block writes made through LevelChunk#setBlockState on server levels to TerrainRepair
 * before they apply. TerrainRepair can veto a write. When it does, the method returns the current
 * state and the chunk is left unchanged.
 */
package com.jaldedor.jjceffectsuppressor.mixin;

import com.jaldedor.jjceffectsuppressor.TerrainRepair;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Captures block edits made directly through LevelChunk#setBlockState on server levels.
 */
@Mixin(LevelChunk.class)
public abstract class LevelChunkSetBlockRepairMixin {
    /**
     * The chunk's owning level, read to decide whether this is a server-side chunk.
     */
    @Shadow
    @Final
    private Level f_62776_;

    @Inject(method = "setBlockState", at = @At("HEAD"), cancellable = true, require = 0)
    private void jjc_effect_suppressor$captureChunkSetBlock(BlockPos pos, BlockState newState, boolean isMoving, CallbackInfoReturnable<BlockState> cir) {
        Level level = this.f_62776_;
        // Client levels are skipped. Writes made while TerrainRepair reports a restore in progress
        // are also skipped, so those writes are never passed back into beforeDirectSetBlock.
        if (!(level instanceof ServerLevel serverLevel) || TerrainRepair.isRestoringBlock()) {
            return;
        }
        LevelChunk self = (LevelChunk) (Object) this;
        // The state is read before the write so TerrainRepair can compare old and new. The same
        // state is also the return value if the write is vetoed.
        BlockState oldState = self.m_8055_(pos);
        if (TerrainRepair.beforeDirectSetBlock(serverLevel, pos, oldState, newState)) {
            // Setting a return value on a cancellable HEAD injection cancels the method, so the
            // original write never happens.
            cir.setReturnValue(oldState);
        }
    }
}
