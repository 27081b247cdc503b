// Stand-in for LWJGL's GLFW: the key constants the mod uses and the mouse buttons of the stand-in game window.
package org.lwjgl.glfw;

import java.util.HashSet;
import java.util.Set;

public final class GLFW {
    public static final int GLFW_PRESS = 1;
    public static final int GLFW_KEY_ESCAPE = 256;
    public static final int GLFW_KEY_LEFT_SHIFT = 340;
    public static final int GLFW_KEY_LEFT_CONTROL = 341;
    public static final int GLFW_KEY_LEFT_ALT = 342;
    public static final int GLFW_KEY_RIGHT_SHIFT = 344;
    public static final int GLFW_KEY_RIGHT_CONTROL = 345;
    public static final int GLFW_KEY_RIGHT_ALT = 346;
    private static final Set<Integer> MOUSE_DOWN = new HashSet<>();

    private GLFW() {
    }

    public static int glfwGetMouseButton(long window, int button) {
        return MOUSE_DOWN.contains(button) ? GLFW_PRESS : 0;
    }

    // Plain, host-facing: a mouse button of the window goes down or up.
    public static void setMouseButton(int button, boolean down) {
        if (down) MOUSE_DOWN.add(button); else MOUSE_DOWN.remove(button);
    }
}
