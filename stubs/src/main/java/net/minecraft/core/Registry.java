// Stand-in for net.minecraft.core.Registry: id <-> object lookup table.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    <V extends T> V register(ResourceLocation id, V value);

    ResourceLocation m_7981_(T value);

    T m_7745_(ResourceLocation id);

    Optional<T> m_6612_(ResourceLocation id);

    Set<ResourceLocation> m_6566_();
}
