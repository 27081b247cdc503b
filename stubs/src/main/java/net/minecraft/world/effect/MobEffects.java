// Stand-in for net.minecraft.world.effect.MobEffects: the vanilla effects the mod names.
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class MobEffects {
    public static final MobEffect f_19596_ = register("speed", MobEffectCategory.BENEFICIAL, 0x33EBFF);
    public static final MobEffect f_19600_ = register("strength", MobEffectCategory.BENEFICIAL, 0xFFC700);
    public static final MobEffect f_19606_ = register("resistance", MobEffectCategory.BENEFICIAL, 0x9146F0);
    public static final MobEffect f_19613_ = register("weakness", MobEffectCategory.HARMFUL, 0x484D48);
    public static final MobEffect f_19616_ = register("health_boost", MobEffectCategory.BENEFICIAL, 0xF87D23);

    private MobEffects() {
    }

    private static MobEffect register(String name, MobEffectCategory category, int color) {
        return BuiltInRegistries.f_256974_.register(new ResourceLocation("minecraft", name), new MobEffect(category, color));
    }
}
