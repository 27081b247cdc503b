// Stand-in for Mojang's Window: a handle and the gui-scaled size.
package com.mojang.blaze3d.platform;

public final class Window {
    private final long handle;
    private final int guiScaledWidth;
    private final int guiScaledHeight;

    /**
     * The gui-scaled size is fixed here; Minecraft's Window recomputes it when the gui scale
     * changes.
     */
    public Window(long handle, int guiScaledWidth, int guiScaledHeight) {
        this.handle = handle;
        this.guiScaledWidth = guiScaledWidth;
        this.guiScaledHeight = guiScaledHeight;
    }

    public long m_85439_() {
        return handle;
    }

    public int m_85445_() {
        return guiScaledWidth;
    }

    public int m_85446_() {
        return guiScaledHeight;
    }
}
