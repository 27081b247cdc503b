// Stand-in for Forge's EventPriority: listener order, HIGHEST first.
package net.minecraftforge.eventbus.api;

/**
 * Forge's also has HIGH and LOW.
 */
public enum EventPriority {
    HIGHEST,
    NORMAL,
    LOWEST
}
