// Stand-in for JujutsuCraft's DivineDogWhiteEntity: a Ten Shadows shikigami.
package net.mcreator.jujutsucraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

public class DivineDogWhiteEntity extends TamableAnimal {
    public DivineDogWhiteEntity(EntityType<DivineDogWhiteEntity> type, Level level) {
        super(type, level);
    }
}
