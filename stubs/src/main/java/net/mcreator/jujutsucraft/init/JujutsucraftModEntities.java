// Stand-in for JujutsuCraft's JujutsucraftModEntities: a curse, a finger bearer and a Ten Shadows shikigami.
package net.mcreator.jujutsucraft.init;

import net.mcreator.jujutsucraft.entity.CursedSpiritGrade31Entity;
import net.mcreator.jujutsucraft.entity.DivineDogWhiteEntity;
import net.mcreator.jujutsucraft.entity.FingerBearerEntity;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/**
 * Types register as soon as the class loads and are held directly, where the mod holds
 * RegistryObject handles filled through a Forge DeferredRegister.
 */
public class JujutsucraftModEntities {
    public static final EntityType<CursedSpiritGrade31Entity> CURSED_SPIRIT_GRADE_31 =
            register("cursed_spirit_grade_31", new EntityType<>(CursedSpiritGrade31Entity::new, MobCategory.MONSTER));
    public static final EntityType<FingerBearerEntity> FINGER_BEARER =
            register("finger_bearer", new EntityType<>(FingerBearerEntity::new, MobCategory.MONSTER));
    public static final EntityType<DivineDogWhiteEntity> DIVINE_DOG_WHITE =
            register("divine_dog_white", new EntityType<>(DivineDogWhiteEntity::new, MobCategory.CREATURE));

    private static <T extends Entity> EntityType<T> register(String path, EntityType<T> type) {
        return BuiltInRegistries.f_256780_.register(new ResourceLocation("jujutsucraft", path), type);
    }
}
