// Stand-in for Minecraft's PlayerModel: a type only.
package net.minecraft.client.model;

import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> {
}
