// Stand-in for net.minecraft.core.DefaultedRegistry: registry answering a default entry for unknown ids.
package net.minecraft.core;

public interface DefaultedRegistry<T> extends Registry<T> {
}
