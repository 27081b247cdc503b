// Stand-in for Minecraft's GameRules: named rule values per server.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

public class GameRules {
    public static final Key<BooleanValue> f_46133_ = register("keepInventory", false);

    private final Map<Key<?>, Value<?>> rules = new HashMap<>();

    public static Key<BooleanValue> register(String name, boolean defaultValue) {
        return new Key<>(() -> new BooleanValue(defaultValue));
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T m_46170_(Key<T> key) {
        return (T) rules.computeIfAbsent(key, k -> k.factory.get());
    }

    public static final class Key<T extends Value<T>> {
        private final Supplier<T> factory;

        private Key(Supplier<T> factory) {
            this.factory = factory;
        }
    }

    public abstract static class Value<T extends Value<T>> {
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        public BooleanValue(boolean value) {
            this.value = value;
        }

        public boolean m_46223_() {
            return value;
        }

        /**
         * The server is ignored and no change callback runs, unlike Minecraft, which passes the
         * server to the rule's listener.
         */
        public void m_46246_(boolean value, MinecraftServer server) {
            this.value = value;
        }
    }
}
