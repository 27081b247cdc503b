// Stand-in for net.minecraft.world.effect.MobEffect: a kind of status effect.
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private String descriptionId;

    public MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    public String m_19481_() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.f_256974_.m_7981_(this);
            // Unregistered effects get "effect.unregistered" here; the game's id ends in
            // "unregistered_sadface".
            descriptionId = id == null ? "effect.unregistered" : "effect." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
        }
        return descriptionId;
    }
}
