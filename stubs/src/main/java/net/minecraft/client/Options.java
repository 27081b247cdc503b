// Stand-in for Minecraft's Options: the key mappings and the hide-GUI flag.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class Options {
    /**
     * Holds only these thirteen mappings; Minecraft's list also has hotbar slots, perspective,
     * screenshot and others.
     */
    public KeyMapping[] f_92059_ = {
            key("key.forward", 87, "movement"), key("key.left", 65, "movement"), key("key.back", 83, "movement"),
            key("key.right", 68, "movement"), key("key.jump", 32, "movement"), key("key.sneak", 340, "movement"),
            key("key.sprint", 341, "movement"), key("key.inventory", 69, "inventory"), key("key.drop", 81, "inventory"),
            key("key.chat", 84, "multiplayer"),
            new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, "key.categories.gameplay"),
            new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, "key.categories.gameplay"),
            new KeyMapping("key.pickItem", InputConstants.Type.MOUSE, 2, "key.categories.gameplay")
    };
    public boolean f_92062_;

    private static KeyMapping key(String name, int keyCode, String category) {
        return new KeyMapping(name, InputConstants.Type.KEYSYM, keyCode, "key.categories." + category);
    }
}
