// Stand-in for Minecraft's Pose: an entity's body pose.
package net.minecraft.world.entity;

/**
 * Unlike Minecraft's Pose, this stub has no constants.
 */
public enum Pose {
}
