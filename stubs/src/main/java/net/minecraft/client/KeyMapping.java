// Stand-in for Minecraft's KeyMapping: a named binding with a click count and a held state.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.LinkedHashMap;
import java.util.Map;

public class KeyMapping {
    public static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private final String name;
    private InputConstants.Key key;
    private boolean down;
    private int clickCount;

    /**
     * Drops the category, which vanilla keeps for getCategory, and keeps no default key.
     */
    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = type.m_84895_(keyCode);
        ALL.put(name, this);
    }

    // Plain, host-facing (vanilla's click/set): a physical key pressed or held, for every mapping bound to it.
    public static void click(InputConstants.Key key) {
        // Vanilla looks the key up in a map that holds one mapping per key, so only that one
        // mapping gets the click.
        for (KeyMapping mapping : ALL.values()) if (mapping.key == key) mapping.clickCount++;
    }

    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : ALL.values()) if (mapping.key == key) mapping.down = down;
    }

    public static void releaseAll() {
        for (KeyMapping mapping : ALL.values()) {
            mapping.down = false;
            mapping.clickCount = 0;
        }
    }

    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean m_90857_() {
        return down;
    }

    public boolean m_90862_() {
        return key == InputConstants.UNKNOWN;
    }

    public String m_90860_() {
        return name;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }
}
