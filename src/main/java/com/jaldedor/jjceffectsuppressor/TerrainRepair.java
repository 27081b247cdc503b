package com.jaldedor.jjceffectsuppressor;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * No-op terrain repair hooks. Terrain is not recorded or restored by this mod.
 */
public final class TerrainRepair {
    /**
     * These hooks never act: restoring always reports false, and beforeDirectSetBlock always
     * returns false for every block change.
     */
    private TerrainRepair() {
    }

    public static void registerCommands(RegisterCommandsEvent event) {
        // Intentionally empty.
    }

    public static boolean isRestoringBlock() {
        return false;
    }

    public static boolean beforeDirectSetBlock(ServerLevel level, BlockPos pos, BlockState oldState, BlockState newState) {
        return false;
    }
}
