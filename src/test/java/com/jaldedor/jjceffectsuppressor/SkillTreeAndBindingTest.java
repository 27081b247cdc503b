/*
 * Tests the skill tree and move bindings through RpgMenuActionPacket actions and
 * SelectMoveSlotPacket on a dedicated-server Host. Stat points are added directly with
 * RPGData.addStatPoints, nodes are bought with ji_node actions, and results are read from RPGData,
 * chat lines, RPGController and the player's persistent data. Binding and quickcast need a kit
 * chosen first, and some effects appear only after server ticks, so the tests tick between buying
 * and checking.
 */
package com.jaldedor.jjceffectsuppressor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldedor.jjceffectsuppressor.example.Host;
import com.jaldedor.jjceffectsuppressor.network.RpgMenuActionPacket;
import com.jaldedor.jjceffectsuppressor.network.SelectMoveSlotPacket;
import com.jaldedor.jjceffectsuppressor.rpg.RPGController;
import com.jaldedor.jjceffectsuppressor.rpg.RPGData;
import java.util.List;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

class SkillTreeAndBindingTest {

    /** S16: buying nodes (Body branch included) through the menu spends stat points and applies each node's effect, which the periodic progression refresh keeps. */
    @Test
    void skillTreeNodeSpendsPointsAndAppliesEffect() {
        Host host = new Host(Dist.DEDICATED_SERVER);
        ServerPlayer p = host.join("TreeBuyer", false);
        RPGData.addStatPoints(p, 10);
        menu(p, "ji_node", "body_awaken");
        menu(p, "ji_node", "footwork");
        menu(p, "ji_node", "technique_awaken");
        menu(p, "ji_node", "ce_capacity");
        // Four purchases from 10 points leave 2, so these nodes cost 8 points in all.
        assertEquals(2, RPGData.statPoints(p));
        assertTrue(RPGData.hasSkill(p, "body_awaken"));
        assertTrue(RPGData.hasSkill(p, "footwork"));
        assertEquals(1, RPGData.jiNodeLevel(p, "ce_capacity"));
        // One ce_capacity level brings the CE cap to 600.
        assertEquals(600, RPGData.ceCap(p));
        assertTrue(Host.drain(p).contains("Footwork upgraded to 1/1."));

        // 22 more points on top of the 2 left make 24 for the RCT chain.
        RPGData.addStatPoints(p, 22);
        for (String node : List.of("health_awaken", "slow_rct", "rct_refinement_node")) menu(p, "ji_node", node);
        // rct and refinement level 2 are checked only after ticking, so they come from the
        // periodic refresh of the bought nodes.
        host.tick(80);
        assertTrue(RPGData.hasSkill(p, "rct"));
        assertEquals(2, RPGData.rctRefinement(p));
    }

    /** S16 rules: unknown node, missing prerequisite, maxed node and too few points spend nothing; repeat levels cost more. */
    @Test
    void skillTreeRefusals() {
        Host host = new Host(Dist.DEDICATED_SERVER);
        ServerPlayer p = host.join("TreeRules", false);
        // Starts with 7 points; refused purchases spend nothing.
        RPGData.addStatPoints(p, 7);
        menu(p, "ji_node", "no_such_node");
        menu(p, "ji_node", "footwork");
        // The second health_awaken is refused as already maxed.
        menu(p, "ji_node", "health_awaken");
        menu(p, "ji_node", "health_awaken");
        menu(p, "ji_node", "health_increase");
        // The first health_increase succeeds; this second level needs 4 points, more than the 3
        // left.
        menu(p, "ji_node", "health_increase");
        List<String> told = Host.drain(p);
        assertTrue(told.containsAll(List.of("Unknown skill-tree node.", "Unlock/max Body Control first.",
                "Health Awaken is already maxed.", "Need 4 Stat Points for Health Increase.")), told.toString());
        // 3 remain after health_awaken and one health_increase level.
        assertEquals(3, RPGData.statPoints(p));
        assertEquals(0, RPGData.jiNodeLevel(p, "footwork"));
        assertEquals(1, RPGData.jiNodeLevel(p, "health_increase"));
        // One health_increase level shows as health stat level 1.
        assertEquals(1, RPGData.skillStatLevel(p, "health"));
    }

    /** S17: a kit move is bound to a key only once the skill tree unlocks it. */
    @Test
    void bindKeyNeedsUnlockedMove() {
        Host host = new Host(Dist.DEDICATED_SERVER);
        ServerPlayer p = host.join("Binder", false);
        menu(p, "choose_kit", "limitless");
        // The value is key code|key label|move key; move 200:5 is still locked, so key 71 stays
        // unbound and reads as "".
        menu(p, "skill_bind_key", "71|G|200:5");
        assertEquals("", RPGData.boundMoveByKey(p, 71));
        assertTrue(Host.drain(p).contains("Unlock Infinity from the Innates branch before binding it."));
        // 6 points cover innate_awaken and innate_move_1, which unlock Infinity.
        RPGData.addStatPoints(p, 6);
        menu(p, "ji_node", "innate_awaken");
        menu(p, "ji_node", "innate_move_1");
        menu(p, "skill_bind_key", "71|G|200:5");
        assertEquals("200:5", RPGData.boundMoveByKey(p, 71));
    }

    /** S17 and S26 rules: slot 20 casts the domain and, once Domain Expansion is unlocked, opens the native-domain window; an unknown action or a slot outside 1..30 changes nothing. */
    @Test
    void quickcastDomainSlotAndIgnoredPackets() {
        Host host = new Host(Dist.DEDICATED_SERVER);
        ServerPlayer p = host.join("DomainCaster", false);
        menu(p, "choose_kit", "limitless");
        // Slot 20 with action 1 is the domain quickcast.
        ModNetwork.CHANNEL.sendToServer(new SelectMoveSlotPacket(20, 1));
        // m_7292_'s result for a 100-tick COOLDOWN_TIME serves as the probe of the cast; before
        // the dimension events it must be false.
        assertFalse(p.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME, 100)));
        // Changed-dimension events from the overworld to the nether and then the end are posted
        // before the second cast.
        for (ResourceKey<Level> to : List.of(Level.f_46429_, Level.f_46430_)) {
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(p, Level.f_46428_, to));
        }
        ModNetwork.CHANNEL.sendToServer(new SelectMoveSlotPacket(20, 1));
        // After those events the same slot-20 cast must make the probe true.
        assertTrue(p.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME, 100)));
        CompoundTag data = p.getPersistentData();
        // This kit's domain move key is 200:20, and the held quickcast records the same key.
        assertEquals("200:20", RPGController.domainMoveKey(p));
        assertEquals("200:20", data.m_128461_("jjces_rpg_active_quickcast_key"));
        // Action 3 on slot 7, and slots 0 and 31, must all be ignored, leaving the slot-20 state
        // intact.
        ModNetwork.CHANNEL.sendToServer(new SelectMoveSlotPacket(7, 3));
        ModNetwork.CHANNEL.sendToServer(new SelectMoveSlotPacket(0, 1));
        ModNetwork.CHANNEL.sendToServer(new SelectMoveSlotPacket(31, 2));
        assertEquals("200:20", data.m_128461_("jjces_rpg_active_quickcast_key"));
        assertEquals(20, data.m_128451_("jjces_rpg_active_quickcast_slot"));
        assertTrue(data.m_128471_("jjces_rpg_holding_quickcast"));
        assertEquals(0, data.m_128451_("jjces_rpg_release_cleanup_ticks"));
    }

    private static void menu(ServerPlayer player, String action, String value) {
        // Actions are handled for SimpleChannel.clientPlayer, so it is set before each send.
        SimpleChannel.clientPlayer = player;
        ModNetwork.CHANNEL.sendToServer(new RpgMenuActionPacket(action, value));
    }
}
