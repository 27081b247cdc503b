// Stand-in for JujutsuCraft's JujutsucraftModMobEffects: the effects the mod looks up by id.
package net.mcreator.jujutsucraft.init;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Each effect is a plain MobEffect registered as soon as the class loads, where the mod's effects
 * are their own subclasses held as RegistryObject handles.
 */
public class JujutsucraftModMobEffects {
    public static final MobEffect CURSED_TECHNIQUE = register("cursed_technique", MobEffectCategory.NEUTRAL, 0x6A0DAD);
    public static final MobEffect COOLDOWN_TIME = register("cooldown_time", MobEffectCategory.HARMFUL, 0x555555);
    public static final MobEffect COOLDOWN_TIME_COMBAT = register("cooldown_time_combat", MobEffectCategory.HARMFUL, 0x555555);
    public static final MobEffect COOLDOWN_TIME_GUARD = register("cooldown_time_guard", MobEffectCategory.HARMFUL, 0x555555);
    public static final MobEffect COOLDOWN_TIME_BACK_STEP = register("cooldown_time_back_step", MobEffectCategory.HARMFUL, 0x555555);
    public static final MobEffect COOLDOWN_TIME_SIMPLE_DOMAIN = register("cooldown_time_simple_domain", MobEffectCategory.HARMFUL, 0x555555);
    public static final MobEffect SUKUNA_EFFECT = register("sukuna_effect", MobEffectCategory.BENEFICIAL, 0x8B0000);
    public static final MobEffect PHYSICAL_GIFTED_EFFECT = register("physical_gifted_effect", MobEffectCategory.BENEFICIAL, 0xC0C0C0);
    public static final MobEffect SIX_EYES = register("six_eyes", MobEffectCategory.BENEFICIAL, 0x00BFFF);

    private static MobEffect register(String path, MobEffectCategory category, int color) {
        return BuiltInRegistries.f_256974_.register(new ResourceLocation("jujutsucraft", path), new MobEffect(category, color));
    }
}
