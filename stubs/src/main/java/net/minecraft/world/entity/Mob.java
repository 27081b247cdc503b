// Stand-in for Minecraft's Mob: an AI-driven living entity with a target and navigation.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private final PathNavigation navigation = new PathNavigation();
    private LivingEntity target;
    private boolean persistenceRequired;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    /**
     * Sets the target directly; Forge's Mob first posts LivingChangeTargetEvent, which can change
     * it.
     */
    public void m_6710_(LivingEntity target) {
        this.target = target;
    }

    public LivingEntity m_5448_() {
        return target;
    }

    public void m_21530_() {
        persistenceRequired = true;
    }

    public PathNavigation m_21573_() {
        return navigation;
    }
}
