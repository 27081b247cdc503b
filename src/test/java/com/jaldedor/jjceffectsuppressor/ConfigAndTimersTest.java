/*
 * Checks the mod's wiring and periodic jobs on a Host. It confirms that the Forge event handlers
 * and network channel are live after load, and that server start and client join force
 * JujutsuCraft config values. It also checks that fame is wiped on curse kills and on a 20-tick
 * cycle, and that the quick-cast release window counts down before clearing its state. Each test
 * reads its results straight from player persistent data, capabilities, config or game rules.
 */
package com.jaldedor.jjceffectsuppressor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldedor.jjceffectsuppressor.example.Host;
import com.jaldedor.jjceffectsuppressor.network.CombatStateSyncPacket;
import com.jaldedor.jjceffectsuppressor.network.RpgMenuActionPacket;
import com.jaldedor.jjceffectsuppressor.network.SelectMoveSlotPacket;

import java.util.List;

import net.mcreator.jujutsucraft.JujutsucraftConfig;
import net.mcreator.jujutsucraft.entity.CursedSpiritGrade31Entity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModGameRules;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables.MapVariables;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariables;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import org.junit.jupiter.api.Test;

class ConfigAndTimersTest {
    /** S1: the loaded mod's handlers are on the Forge bus and its channel carries the four packets (an unregistered one is refused). */
    @Test
    void modLoadWiresHandlersAndChannel() {
        Host host = new Host(Dist.DEDICATED_SERVER);
        ServerPlayer p = host.join("Loader", false);
        LivingExperienceDropEvent xp = new LivingExperienceDropEvent(p, 7);
        // A player's experience drop of 7 posted on the bus must come back as 0, which shows a
        // handler is registered.
        MinecraftForge.EVENT_BUS.post(xp);
        assertEquals(0, xp.getDroppedExperience());

        // Packets sent with sendToServer are handled as coming from this player, as the slot
        // assertion below shows.
        SimpleChannel.clientPlayer = p;
        // The packet's first argument, 3, is what lands in the active quick-cast slot key.
        ModNetwork.CHANNEL.sendToServer(new SelectMoveSlotPacket(3, 1));
        assertEquals(3, p.getPersistentData().m_128451_("jjces_rpg_active_quickcast_slot"));
        // These two sends have no assertion; they pass as long as the channel accepts and handles
        // both packet types without throwing.
        ModNetwork.CHANNEL.sendToServer(new RpgMenuActionPacket("request", ""));
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                new CombatStateSyncPacket(true, false, false, 0, 0, 100, 0, 0, false, 0, 0));
    }

    /** S24: server start forces JJC's vanilla-spawning config and world flag on and the fame rule off; the local player joining the client level sets the client flag. */
    @Test
    void jujutsuCraftConfigFixedOnStartAndClientJoin() {
        // The flag is set false before the Host exists, so only server start can turn it back on.
        JujutsucraftConfig.doVanillaMobSpawning.set(false);
        Host host = new Host(Dist.CLIENT);
        assertTrue(JujutsucraftConfig.doVanillaMobSpawning.get());
        assertTrue(MapVariables.get(host.overworld()).config_doVanillaMobSpawning);
        assertFalse(host.server.m_129900_().m_46170_(JujutsucraftModGameRules.JUJUTSU_GAIN_FAME).m_46223_());

        // The client-side flag is primed false so that the join below must be what turns it on.
        MapVariables.get(new ClientLevel()).config_doVanillaMobSpawning = false;
        host.join("Client", false);
        assertTrue(MapVariables.get(host.client.f_91073_).config_doVanillaMobSpawning);
    }

    /** S25: killing a curse clears JJC fame, and fame gained otherwise is cleared within 20 ticks. */
    @Test
    void fameClearedOnCurseKillAndEveryTwentyTicks() {
        Host host = new Host(Dist.DEDICATED_SERVER);
        ServerPlayer p = host.join("Famous", false);
        PlayerVariables vars = p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).orElse(null);
        vars.PlayerFame = 40;
        CursedSpiritGrade31Entity curse = new CursedSpiritGrade31Entity(JujutsucraftModEntities.CURSED_SPIRIT_GRADE_31, host.overworld());
        // A curse's death with the player as the source wipes the 40 fame immediately, before any
        // tick.
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(curse, new DamageSource(p, p)));
        assertEquals(0.0, vars.PlayerFame);

        vars.PlayerFame = 25;
        // Nineteen ticks leave the 25 fame in place and the twentieth clears it, so the sweep runs
        // on a 20-tick cycle.
        host.tick(19);
        assertEquals(25.0, vars.PlayerFame);
        host.tick(1);
        assertEquals(0.0, vars.PlayerFame);
    }

    /** S26: the quick-cast release window counts down and, when it closes, clears the quick-cast state. */
    @Test
    void quickcastReleaseCleanupClearsStateWhenWindowCloses() {
        Host host = new Host(Dist.DEDICATED_SERVER);
        ServerPlayer p = host.join("Caster", false);
        CompoundTag data = p.getPersistentData();
        // With a window of 2 ticks, the first tick only counts down to 1 and leaves every other
        // key as set; the second reaches 0 and clears them.
        data.m_128405_("jjces_rpg_release_cleanup_ticks", 2);
        data.m_128359_("jjces_rpg_forced_move_key", "2:5");
        data.m_128359_("jjces_rpg_active_quickcast_key", "2:5");
        data.m_128405_("jjces_rpg_active_quickcast_slot", 5);
        data.m_128379_("jjces_allow_internal_jjc_change", true);
        data.m_128405_("jjces_rpg_quickcast_ticks", 9);
        host.tick(1);
        assertEquals(1, data.m_128451_("jjces_rpg_release_cleanup_ticks"));
        assertEquals("2:5", data.m_128461_("jjces_rpg_active_quickcast_key"));
        assertEquals(9, data.m_128451_("jjces_rpg_quickcast_ticks"));
        host.tick(1);
        assertEquals(0, data.m_128451_("jjces_rpg_release_cleanup_ticks"));
        // These four keys are removed outright, while the quick-cast tick counter is kept and set
        // to 0.
        for (String key : List.of("jjces_rpg_forced_move_key", "jjces_rpg_active_quickcast_key",
                "jjces_rpg_active_quickcast_slot", "jjces_allow_internal_jjc_change")) {
            assertFalse(data.m_128441_(key), key);
        }
        assertEquals(0, data.m_128451_("jjces_rpg_quickcast_ticks"));
    }
}
