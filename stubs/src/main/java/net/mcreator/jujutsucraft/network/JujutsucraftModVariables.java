// Stand-in for JujutsuCraft's JujutsucraftModVariables: per-player and per-world variables.
package net.mcreator.jujutsucraft.network;

import java.lang.reflect.Field;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class JujutsucraftModVariables {
    public static final Capability<PlayerVariables> PLAYER_VARIABLES_CAPABILITY =
            new Capability<>("jujutsucraft:player_variables", owner -> owner instanceof Player ? new PlayerVariables() : null);

    @SubscribeEvent
    public static void clonePlayer(PlayerEvent.Clone event) {
        event.getOriginal().reviveCaps();
        PlayerVariables original = event.getOriginal().getCapability(PLAYER_VARIABLES_CAPABILITY).orElse(new PlayerVariables());
        event.getOriginal().invalidateCaps();
        PlayerVariables clone = event.getEntity().getCapability(PLAYER_VARIABLES_CAPABILITY).orElse(new PlayerVariables());
        try {
            // Copies every public field whether or not the player died, where MCreator's generated
            // handler copies non-persistent variables only when the clone is not after a death.
            for (Field field : PlayerVariables.class.getFields()) {
                field.set(clone, field.get(original));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class PlayerVariables {
        public boolean SecondTechnique, PassiveTechnique, PhysicalAttack, noChangeTechnique, FlagSixEyes, flag_sukuna;
        public double PlayerCurseTechnique, PlayerCurseTechnique2, PlayerCursePower = 10, PlayerCursePowerMAX = 10,
                PlayerCursePowerFormer = 10, PlayerLevel = 1, PlayerProfession, PlayerCharge, PlayerCursePowerChange,
                PlayerSelectCurseTechnique, PlayerSelectCurseTechniqueCost, PlayerSelectCurseTechniqueCostOrgin,
                PlayerFame;
        public String PlayerSelectCurseTechniqueName = "", OverlayCursePower = "Curse Power", OverlayCost = "Cost";
        public ItemStack BodyItem = ItemStack.f_41583_;

        public void syncPlayerVariables(Entity entity) {
            // Client and server share this object in one JVM, so there is nothing to send.
        }
    }

    public static class MapVariables extends SavedData {
        private static final String DATA_NAME = "jujutsucraft_mapvars";
        static MapVariables clientSide = new MapVariables();
        public boolean config_doVanillaMobSpawning;

        public static MapVariables load(CompoundTag tag) {
            MapVariables data = new MapVariables();
            data.config_doVanillaMobSpawning = tag.m_128471_("config_doVanillaMobSpawning");
            return data;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128379_("config_doVanillaMobSpawning", config_doVanillaMobSpawning);
            return tag;
        }

        /**
         * Only marks the data dirty; MCreator's generated syncData also sends the data to every
         * player.
         */
        public void syncData(LevelAccessor world) {
            m_77762_();
        }

        public static MapVariables get(LevelAccessor world) {
            if (world instanceof ServerLevel level) {
                return level.m_7654_().m_129783_().m_8895_().m_164861_(MapVariables::load, MapVariables::new, DATA_NAME);
            }
            return clientSide;
        }
    }
}
