// Stand-in for Minecraft's Advancement: an id, an optional display and its criteria.
package net.minecraft.advancements;

import java.util.List;
import net.minecraft.resources.ResourceLocation;

public class Advancement {
    private final ResourceLocation id;
    private final DisplayInfo display;
    private final List<String> criteria;

    /**
     * Takes only criterion names, with no parent, rewards or requirements as vanilla's Advancement
     * has.
     */
    public Advancement(ResourceLocation id, DisplayInfo display, String... criteria) {
        this.id = id;
        this.display = display;
        this.criteria = List.of(criteria);
    }

    public ResourceLocation m_138327_() {
        return id;
    }

    public DisplayInfo m_138320_() {
        return display;
    }

    public List<String> criteria() {
        return criteria;
    }
}
