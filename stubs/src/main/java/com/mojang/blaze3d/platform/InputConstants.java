// Stand-in for Mojang's InputConstants: key identities and the physical key state the host sets.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.network.chat.Component;

public final class InputConstants {
    public static final Key UNKNOWN = Type.KEYSYM.m_84895_(-1);
    private static final Set<Key> DOWN = new HashSet<>();

    private InputConstants() {
    }

    public static Key m_84827_(int keyCode, int scanCode) {
        return keyCode == -1 ? Type.SCANCODE.m_84895_(scanCode) : Type.KEYSYM.m_84895_(keyCode);
    }

    /**
     * Ignores the window handle, unlike Minecraft, which asks GLFW whether the key is pressed;
     * here the answer comes only from what the host set through setDown.
     */
    public static boolean m_84830_(long window, int keyCode) {
        return isDown(Type.KEYSYM.m_84895_(keyCode));
    }

    // Plain, host-facing: a physical key or mouse button goes down or up, and whether it is down.
    public static void setDown(Key key, boolean down) {
        if (down) DOWN.add(key); else DOWN.remove(key);
    }

    public static boolean isDown(Key key) {
        return DOWN.contains(key);
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        public Key m_84895_(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v));
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type m_84868_() {
            return type;
        }

        public int m_84873_() {
            return value;
        }

        public Component m_84875_() {
            if (type == Type.MOUSE) return Component.m_237113_("Button " + (value + 1));
            return Component.m_237113_(type == Type.KEYSYM && value > 32 && value < 127 ? String.valueOf((char) value) : "");
        }
    }
}
