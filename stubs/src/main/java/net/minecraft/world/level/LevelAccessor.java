// Stand-in for Minecraft's LevelAccessor: the level view handed to procedures (the mod calls through Level).
package net.minecraft.world.level;

public interface LevelAccessor {
}
