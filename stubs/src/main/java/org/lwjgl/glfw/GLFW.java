// Stand-in for LWJGL's GLFW: the key constants the mod uses and the mouse buttons of the stand-in game window.
package org.lwjgl.glfw;

import com.mojang.blaze3d.platform.InputConstants;

public final class GLFW {
    public static final int GLFW_PRESS = 1;
    public static final int GLFW_KEY_ESCAPE = 256;
    public static final int GLFW_KEY_LEFT_SHIFT = 340;
    public static final int GLFW_KEY_LEFT_CONTROL = 341;
    public static final int GLFW_KEY_LEFT_ALT = 342;
    public static final int GLFW_KEY_RIGHT_SHIFT = 344;
    public static final int GLFW_KEY_RIGHT_CONTROL = 345;
    public static final int GLFW_KEY_RIGHT_ALT = 346;

    private GLFW() {
    }

    /** The window's buttons are held with its keys, in InputConstants' physical state. */
    public static int glfwGetMouseButton(long window, int button) {
        return InputConstants.isDown(InputConstants.Type.MOUSE.m_84895_(button)) ? GLFW_PRESS : 0;
    }
}
