// Stand-in for Minecraft's Block: a block kind with its default state and optional block entity.
package net.minecraft.world.level.block;

import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final BlockState defaultState = new BlockState(this);
    private final BiFunction<BlockPos, BlockState, BlockEntity> blockEntityFactory;

    public Block() {
        this(null);
    }

    public Block(BiFunction<BlockPos, BlockState, BlockEntity> blockEntityFactory) {
        this.blockEntityFactory = blockEntityFactory;
    }

    public BlockState m_49966_() {
        return defaultState;
    }

    /**
     * Returns null without a factory; in the game only EntityBlock blocks declare this.
     */
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return blockEntityFactory == null ? null : blockEntityFactory.apply(pos, state);
    }
}
