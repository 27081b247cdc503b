/*
 * Exercises parties and quests on a dedicated-server Host, driving them both by /jjcrpg commands
 * and by RpgMenuActionPacket actions sent through menu. Party checks read chat lines drained from
 * each player and PartyManager state. Quest checks read the quest's CompoundTag from QuestManager
 * (its position, mob UUIDs and boss UUID), tick the server until conditions are met, and verify
 * payouts in CursedResidue and RPGData. forcedChunkReleased un-forces a chunk as it checks it, so
 * it is called only after the quest should already have released that chunk.
 */
package com.jaldedor.jjceffectsuppressor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldedor.jjceffectsuppressor.example.Host;
import com.jaldedor.jjceffectsuppressor.network.RpgMenuActionPacket;
import com.jaldedor.jjceffectsuppressor.rpg.CursedResidue;
import com.jaldedor.jjceffectsuppressor.rpg.PartyManager;
import com.jaldedor.jjceffectsuppressor.rpg.QuestManager;
import com.jaldedor.jjceffectsuppressor.rpg.RPGData;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

class PartyAndQuestTest {

    /** S18: a party is created, joined, listed and left by command and by menu. */
    @Test
    void partyByCommandAndMenu() {
        Host host = new Host(Dist.DEDICATED_SERVER);
        ServerPlayer lead = host.join("PartyLead", false);
        ServerPlayer mate = host.join("PartyMate", false);
        // An invite sent before any party exists is refused with the owner-only message.
        host.command(mate, "/jjcrpg party invite PartyLead");
        assertTrue(Host.drain(mate).contains("Only a party owner can invite players."));
        host.command(lead, "/jjcrpg party create Alpha Squad");
        host.command(lead, "/jjcrpg party invite PartyMate");
        host.command(mate, "/jjcrpg party accept");
        assertTrue(Host.drain(mate).contains("PartyMate joined the party."));
        Host.drain(lead);
        host.command(lead, "/jjcrpg party info");
        // Two Grade 4 members give Power 1; info lists the party name, then each member with their
        // grade.
        assertEquals(List.of("Party: Alpha Squad | Power: 1", "- PartyLead (Grade 4)", "- PartyMate (Grade 4)"), Host.drain(lead));

        menu(mate, "party_leave", "");
        assertFalse(PartyManager.inParty(mate));
        assertTrue(Host.drain(lead).contains("PartyMate left the party."));
        // An accept with no pending invite is refused.
        menu(mate, "party_accept", "");
        assertTrue(Host.drain(mate).contains("You do not have a valid party invite."));
        menu(lead, "party_leave", "");
        // Creating from the menu with an empty value names the party after its owner.
        menu(lead, "party_create", "");
        assertEquals("PartyLead's Party", PartyManager.partyOf(lead).name);
        menu(lead, "party_leave", "");
        assertFalse(PartyManager.inParty(lead));
    }

    /** S19: a swarm quest completes on the server tick once its mobs are gone, paying residue and XP and releasing its forced chunks. */
    @Test
    void swarmQuestCompletesWhenMobsAreGone() {
        Host host = new Host(Dist.DEDICATED_SERVER);
        ServerPlayer p = host.join("SwarmHunter", false);
        host.command(p, "/jjcrpg quest swarm");
        assertTrue(Host.drain(p).get(0).startsWith("Curse Swarm accepted."));
        CompoundTag q = QuestManager.quest(p);
        assertTrue(q.m_128451_("mobCount") >= 4);
        // Moves the player to the quest's recorded position before ticking.
        p.m_7678_(q.m_128451_("x"), q.m_128451_("y"), q.m_128451_("z"), 0.0F, 0.0F);
        // 150 ticks with the mobs still alive leave the quest active.
        host.tick(150);
        assertTrue(QuestManager.hasQuest(p));
        List<Entity> mobs = new ArrayList<>();
        // Looks up each mob by the UUID stored under mob0, mob1 and so on, then discards it.
        for (int i = 0; i < q.m_128451_("mobCount"); i++) {
            mobs.add(host.overworld().m_8791_(q.m_128342_("mob" + i)));
            mobs.get(i).m_146870_();
        }
        // The next 60 ticks must notice that the mobs are gone and complete the quest.
        host.tick(60);
        assertFalse(QuestManager.hasQuest(p));
        // With false, m_8602_ reports true only when the chunk was still forced, so false means
        // completion already released the quest's chunk. x >> 4 turns a block coordinate into a
        // chunk coordinate, e.g. 37 → 2 and −1 → −1.
        assertFalse(host.overworld().m_8602_(q.m_128451_("x") >> 4, q.m_128451_("z") >> 4, false));
        // Mobs may stand in other chunks, so each mob's chunk is checked as well.
        for (Entity mob : mobs) assertFalse(forcedChunkReleased(host, mob));
        assertEquals(10, CursedResidue.count(p));
        assertEquals(80, RPGData.xp(p));
        assertTrue(Host.drain(p).contains("Quest complete! Reward: 10 Cursed Residue + 80 XP"));
    }

    /** S19 rules: one quest at a time; a retrieve turn-in needs the object and 30 s out of combat; boss quest abandoned by menu releases its chunk. */
    @Test
    void retrieveTurnInRulesAndBossAbandon() {
        Host host = new Host(Dist.DEDICATED_SERVER);
        ServerPlayer p = host.join("Retriever", false);
        // The boss request is refused while retrieve is active, and the first turn-in fails
        // without the object.
        host.command(p, "/jjcrpg quest retrieve");
        host.command(p, "/jjcrpg quest boss");
        host.command(p, "/jjcrpg quest turnin");
        CompoundTag q = QuestManager.quest(p);
        // The retrieve target is a chest at the quest position; copies of its non-empty stacks go
        // into the player's inventory.
        ChestBlockEntity chest = (ChestBlockEntity) host.overworld().m_7702_(new BlockPos(q.m_128451_("x"), q.m_128451_("y"), q.m_128451_("z")));
        for (int i = 0; i < chest.m_6643_(); i++) {
            if (!chest.m_8020_(i).m_41619_()) p.m_150109_().m_36054_(chest.m_8020_(i).m_41777_());
        }
        // Holding the object, this turn-in is refused only for combat time, with 30.0 s remaining.
        host.command(p, "/jjcrpg quest turnin");
        assertTrue(Host.drain(p).containsAll(List.of("You already have an active quest. Use /jjcrpg quest abandon.",
                "You need the Sealed Cursed Object.", "Escape combat first: 30.0s remaining.")));
        // 600 ticks are 30 s at 20 ticks per second, which clears the combat wait.
        host.tick(600);
        host.command(p, "/jjcrpg quest turnin");
        assertFalse(QuestManager.hasQuest(p));
        // This turn-in leaves 26 residue, level 2 and one stat point.
        assertEquals(26, CursedResidue.count(p));
        assertEquals(2, RPGData.level(p));
        assertEquals(1, RPGData.statPoints(p));

        menu(p, "quest_boss", "");
        // The boss quest stores its entity's UUID under "boss".
        Entity boss = host.overworld().m_8791_(QuestManager.quest(p).m_128342_("boss"));
        assertTrue(boss.m_7755_().getString().startsWith("Boss "));
        menu(p, "quest_abandon", "");
        assertFalse(QuestManager.hasQuest(p));
        // Abandoning the quest must release the boss's chunk.
        assertFalse(forcedChunkReleased(host, boss));
        assertTrue(Host.drain(p).contains("Abandoned active quest."));
    }

    /** Un-forces the chunk the entity stands in; true only when the chunk was still forced. */
    private static boolean forcedChunkReleased(Host host, Entity entity) {
        // Math.floor before the int cast keeps negative positions in the right chunk: x = −0.5
        // floors to −1, giving chunk −1, where a plain cast would give 0 and chunk 0.
        return host.overworld().m_8602_(((int) Math.floor(entity.m_20185_())) >> 4, ((int) Math.floor(entity.m_20189_())) >> 4, false);
    }

    private static void menu(ServerPlayer player, String action, String value) {
        // The action is handled for SimpleChannel.clientPlayer, so it is set before each send to
        // run the action as this player.
        SimpleChannel.clientPlayer = player;
        ModNetwork.CHANNEL.sendToServer(new RpgMenuActionPacket(action, value));
    }
}
