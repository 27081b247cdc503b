// Stand-in for Minecraft's Blocks: the vanilla blocks the mod names.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

public class Blocks {
    public static final Block f_50016_ = register("air", new Block());
    public static final Block f_50087_ = register("chest", new Block(ChestBlockEntity::new));
    /**
     * A plain block here, while in Minecraft the brewing stand has a block entity.
     */
    public static final Block f_50255_ = register("brewing_stand", new Block());

    private static Block register(String path, Block block) {
        return BuiltInRegistries.f_256975_.register(new ResourceLocation("minecraft", path), block);
    }
}
