// Stand-in for Forge's Capability: a named capability whose instance is made per provider by an attacher.
package net.minecraftforge.common.capabilities;

import java.util.function.Function;

public class Capability<T> {
    private final String name;
    private final Function<Object, T> attacher;

    public Capability(String name, Function<Object, T> attacher) {
        this.name = name;
        this.attacher = attacher;
    }

    /**
     * Forge's Capability has no attach method; a null attacher gives null.
     */
    public T attach(Object provider) {
        return attacher == null ? null : attacher.apply(provider);
    }
}
