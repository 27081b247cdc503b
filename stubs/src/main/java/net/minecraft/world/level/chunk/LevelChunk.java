// Stand-in for Minecraft's LevelChunk: the block states and block entities of one 16x16 column.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk {
    private final Level f_62776_;
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public LevelChunk(Level level) {
        this.f_62776_ = level;
    }

    public BlockState m_8055_(BlockPos pos) {
        return states.getOrDefault(pos, Blocks.f_50016_.m_49966_());
    }

    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /**
     * Runs no onPlace or onRemove callbacks, unlike Minecraft.
     */
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        BlockState old = m_8055_(pos);
        if (old == state) {
            return null;
        }
        pos = new BlockPos(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        if (state.m_60713_(Blocks.f_50016_)) {
            states.remove(pos);
        } else {
            states.put(pos, state);
        }
        if (old.m_60734_() != state.m_60734_()) {
            blockEntities.remove(pos);
            BlockEntity blockEntity = state.m_60734_().m_142194_(pos, state);
            if (blockEntity != null) {
                blockEntities.put(pos, blockEntity);
            }
        }
        return old;
    }

    /**
     * Takes world x and z, ignores the type and scans the stored blocks, while Minecraft reads a
     * per-type heightmap with chunk-local coordinates.
     */
    public int m_5885_(Heightmap.Types type, int x, int z) {
        int top = Integer.MIN_VALUE;
        for (BlockPos pos : states.keySet()) {
            if (pos.m_123341_() == x && pos.m_123343_() == z) {
                top = Math.max(top, pos.m_123342_() + 1);
            }
        }
        return top;
    }
}
