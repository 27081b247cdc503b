/*
 * Drives a dedicated-server Host through a player's grade changes as vanilla advancements are
 * completed and revoked. It checks RPGData's grade and skills, the granted jujutsucraft
 * advancements, JJC's PlayerLevel and the chat lines drained from the player. Four vanilla
 * advancements are registered first, so the grade message counts against a total of four. The
 * second half checks that a login event, and separately ticking alone, each recompute the grade
 * after revocations.
 */
package com.jaldedor.jjceffectsuppressor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldedor.jjceffectsuppressor.example.Host;
import com.jaldedor.jjceffectsuppressor.rpg.RPGData;
import java.util.List;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.ServerAdvancementManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

class GradeTest {

    /** S13: earned, lost and re-checked vanilla advancements set grade, RCT, domains, JJC advancements and the message. */
    @Test
    void gradeAndSkillsFollowVanillaAdvancements() {
        Host host = new Host(Dist.DEDICATED_SERVER);
        ServerAdvancementManager advancements = host.server.m_129889_();
        // story/root is registered but never completed, so the count reaches at most 3 of 4 in
        // this test.
        for (String path : List.of("story/root", "nether/root", "end/root", "nether/brew_potion")) {
            advancements.add(new Advancement(new ResourceLocation("minecraft", path),
                    new DisplayInfo(Component.m_237113_(path), Component.m_237113_("")), "done"));
        }
        ServerPlayer player = host.join("Itadori", false);
        assertEquals("Grade 4", RPGData.grade(player));
        // Clears join-time messages so the next assertion sees only the grade-update line.
        Host.drain(player);
        player.m_8960_().m_135988_(advancements.m_136041_(new ResourceLocation("minecraft:nether/root")), "done");
        // One completion out of four moves the player from Grade 4 to Grade 3 and sends exactly
        // this one message.
        assertEquals(List.of("Advancement grade updated: Grade 3 (1/4 vanilla advancements)."), Host.drain(player));
        assertTrue(RPGData.hasSkill(player, "simple_domain") && !RPGData.hasSkill(player, "domain_expansion"));
        // With nether/root, end/root and brew_potion done the count is 3/4, which the next
        // assertion expects to be Semi Grade 1.
        for (String path : List.of("end/root", "nether/brew_potion")) {
            player.m_8960_().m_135988_(advancements.m_136041_(new ResourceLocation("minecraft", path)), "done");
        }
        assertEquals("Semi Grade 1", RPGData.grade(player));
        assertTrue(RPGData.hasSkill(player, "domain_expansion") && RPGData.hasSkill(player, "rct"));
        for (String jjc : List.of("mastery_simple_domain", "mastery_domain_expansion", "reverse_cursed_technique_1", "sorcerer_grade_1_semi")) {
            assertTrue(done(host, player, jjc), jjc);
        }
        // Semi Grade 1 grants sorcerer_grade_1_semi but not the full sorcerer_grade_1.
        assertFalse(done(host, player, "sorcerer_grade_1"));
        assertEquals(11.0, player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).orElse(null).PlayerLevel);

        // Revoking brew_potion drops the count to 2/4; the login event forces a recheck, expected
        // to give Grade 2 and to take back rct and the advancements tied to the higher grade.
        player.m_8960_().m_135998_(advancements.m_136041_(new ResourceLocation("minecraft:nether/brew_potion")), "done");
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        assertEquals("Grade 2", RPGData.grade(player));
        assertFalse(RPGData.hasSkill(player, "rct") || done(host, player, "reverse_cursed_technique_1"));
        assertFalse(done(host, player, "sorcerer_grade_1_semi"));
        // No event is posted after this revocation, so only the 80 ticks of server time can bring
        // the grade down to Grade 3 (1/4); this checks the periodic recheck.
        player.m_8960_().m_135998_(advancements.m_136041_(new ResourceLocation("minecraft:end/root")), "done");
        Host.drain(player);
        host.tick(80);
        assertEquals("Grade 3", RPGData.grade(player));
        assertTrue(Host.drain(player).contains("Advancement grade updated: Grade 3 (1/4 vanilla advancements)."));
    }

    /**
     * True when the player's progress on the named jujutsucraft advancement is complete, looked up
     * through the server's advancement manager.
     */
    private static boolean done(Host host, ServerPlayer player, String jjcPath) {
        return player.m_8960_().m_135996_(host.server.m_129889_().m_136041_(new ResourceLocation("jujutsucraft", jjcPath))).m_8193_();
    }
}
