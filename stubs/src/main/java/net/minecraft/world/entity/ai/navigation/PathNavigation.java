// Stand-in for Minecraft's PathNavigation: a mob's path finding (no paths are computed).
package net.minecraft.world.entity.ai.navigation;

public class PathNavigation {
    public void m_26573_() {
    }
}
