// Stand-in for JujutsuCraft's CursedSpiritGrade31Entity: a grade-3 cursed spirit.
package net.mcreator.jujutsucraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class CursedSpiritGrade31Entity extends Monster {
    public CursedSpiritGrade31Entity(EntityType<CursedSpiritGrade31Entity> type, Level level) {
        super(type, level);
    }
}
