/*
 * Exercises Curse Circulation, each player's CC balance, on a dedicated-server Host. It covers
 * minting from earned vanilla advancements, spending through cc_buy and cc_refund menu packets and
 * their effect on attributes, and carrying purchases across a respawn clone. It also covers moving
 * CC from victim to killer on player kills. Balances are read with CurseCirculation.getCc and set
 * through the /jjc_cc command, so both the command and the packet handlers lie on each path.
 */
package com.jaldedor.jjceffectsuppressor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldedor.jjceffectsuppressor.example.Host;
import com.jaldedor.jjceffectsuppressor.network.RpgMenuActionPacket;
import com.jaldedor.jjceffectsuppressor.rpg.CurseCirculation;
import com.jaldedor.jjceffectsuppressor.rpg.CurseUpgrades;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

class CurseCirculationTest {

    /** S20: each vanilla advancement earned mints 100/total CC once; other namespaces and recipe unlocks (no display) mint nothing. */
    @Test
    void vanillaAdvancementsMintCirculation() {
        Host host = new Host(Dist.DEDICATED_SERVER);
        ServerPlayer p = host.join("Minter", false);
        // Four displayed vanilla advancements are registered, so each one is worth 100 / 4 = 25
        // CC.
        Advancement[] vanilla = new Advancement[4];
        for (int i = 0; i < vanilla.length; i++) {
            vanilla[i] = new Advancement(new ResourceLocation("minecraft", "story/step" + i),
                    new DisplayInfo(Component.m_237113_("Step " + i), Component.m_237113_("Step")), "done");
            host.server.m_129889_().add(vanilla[i]);
        }
        p.m_8960_().m_135988_(vanilla[0], "done");
        assertEquals(25.0, CurseCirculation.getCc(p), 1e-9);
        // Firing the earn event again for an advancement that has already minted must not pay a
        // second 25.
        MinecraftForge.EVENT_BUS.post(new AdvancementEvent.AdvancementEarnEvent(p, vanilla[0]));
        Advancement jjc = host.server.m_129889_().m_136041_(new ResourceLocation("jujutsucraft", "sorcerer_grade_special"));
        MinecraftForge.EVENT_BUS.post(new AdvancementEvent.AdvancementEarnEvent(p, jjc));
        // A recipe advancement has no display info, so it neither mints nor counts toward the
        // divisor.
        Advancement recipe = new Advancement(new ResourceLocation("minecraft", "recipes/misc/stick"), null, "has_planks");
        host.server.m_129889_().add(recipe);
        p.m_8960_().m_135988_(recipe, "has_planks");
        assertEquals(25.0, CurseCirculation.getCc(p), 1e-9);
        p.m_8960_().m_135988_(vanilla[1], "done");
        // A second, distinct vanilla advancement adds another 25, for 50 in all.
        assertEquals(50.0, CurseCirculation.getCc(p), 1e-9);
    }

    /** S20: cc_buy raises the five attributes by their per-level amounts, cc_refund takes one back; the CE reserve bonus survives a death clone. */
    @Test
    void buyAndRefundChangeAttributesAndSurviveDeath() {
        Host host = new Host(Dist.DEDICATED_SERVER);
        ServerPlayer p = host.join("Circulator", true);
        host.command(p, "/jjc_cc set Circulator 50");
        // FORTUNE is asked for last and stays at level 0, so only the first five purchases change
        // the attributes checked below.
        for (String stat : new String[]{"STRENGTH", "WEAPON_HANDLING", "SPEED", "DEFENSE", "VITALITY", "FORTUNE"}) {
            menu(p, "cc_buy", stat);
        }
        assertEquals(0, CurseUpgrades.level(p, CurseUpgrades.Stat.FORTUNE));
        assertEquals(1.02, p.m_21133_(Attributes.f_22281_), 1e-9);
        assertEquals(4.08, p.m_21133_(Attributes.f_22283_), 1e-9);
        assertEquals(0.105, p.m_21133_(Attributes.f_22279_), 1e-9);
        assertEquals(0.5, p.m_21133_(Attributes.f_22284_), 1e-9);
        assertEquals(21.0, p.m_21133_(Attributes.f_22276_), 1e-9);
        // Refunding one VITALITY level takes health back from 21 to 20.
        menu(p, "cc_refund", "VITALITY");
        assertEquals(20.0, p.m_21133_(Attributes.f_22276_), 1e-9);
        menu(p, "cc_buy", "CE_RESERVE");
        assertEquals(100.0, CurseCirculation.persisted(p).m_128459_("jjces_cc_ce_reserve_bonus"), 1e-9);

        // respawn builds a new player from p, and the levels, attribute values and persisted
        // reserve bonus must all carry over to it.
        ServerPlayer respawned = host.server.m_6846_().respawn(p, false);
        assertEquals(100.0, CurseCirculation.persisted(respawned).m_128459_("jjces_cc_ce_reserve_bonus"), 1e-9);
        assertEquals(1, CurseUpgrades.level(respawned, CurseUpgrades.Stat.STRENGTH));
        assertEquals(1.02, respawned.m_21133_(Attributes.f_22281_), 1e-9);
        assertEquals(0.105, respawned.m_21133_(Attributes.f_22279_), 1e-9);
    }

    /** S20 rules: a PvP kill moves 10 CC to the killer, never more than the victim holds; a death without a player killer moves none. */
    @Test
    void pvpKillTransferIsCappedByVictimBalance() {
        Host host = new Host(Dist.DEDICATED_SERVER);
        ServerPlayer killer = host.join("Slayer", true);
        ServerPlayer victim = host.join("Prey", false);
        host.command(killer, "/jjc_cc set Prey 25");
        // The victim holds 25, so the kill moves the flat 10 and leaves 15.
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(victim, new DamageSource(killer, killer)));
        assertEquals(10.0, CurseCirculation.getCc(killer), 1e-9);
        assertEquals(15.0, CurseCirculation.getCc(victim), 1e-9);
        assertTrue(Host.drain(killer).contains("Circulating curse absorbed: +10 CC from Prey."));
        host.command(killer, "/jjc_cc set Prey 4");
        // The victim now holds only 4, so the killer gains just 4 (10 to 14) and the victim ends
        // at 0.
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(victim, new DamageSource(killer, killer)));
        assertEquals(14.0, CurseCirculation.getCc(killer), 1e-9);
        assertEquals(0.0, CurseCirculation.getCc(victim), 1e-9);
        host.command(killer, "/jjc_cc set Prey 5");
        // A source with no entity means no player killer, so both balances stay where they were.
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(victim, new DamageSource(null, null)));
        assertEquals(5.0, CurseCirculation.getCc(victim), 1e-9);
        assertEquals(14.0, CurseCirculation.getCc(killer), 1e-9);
    }

    /**
     * Sends a menu action as the given player, since the channel takes the static client player as
     * the sender.
     */
    private static void menu(ServerPlayer player, String action, String value) {
        SimpleChannel.clientPlayer = player;
        ModNetwork.CHANNEL.sendToServer(new RpgMenuActionPacket(action, value));
    }
}
