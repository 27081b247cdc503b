// Stand-in for Minecraft's DisplayInfo: an advancement's title and description.
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;

public class DisplayInfo {
    private final Component title;
    private final Component description;

    public DisplayInfo(Component title, Component description) {
        this.title = title;
        this.description = description;
    }
}
