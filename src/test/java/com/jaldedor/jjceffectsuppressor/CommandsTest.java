/*
 * Runs the admin commands as typed lines through a Host on a dedicated server, then checks their
 * return values and the messages drained from the player. It covers the entity id listing;
 * reading, setting and re-minting the Curse Circulation balance; and the nearest-shikigami report.
 * It also checks that op-only commands are refused to non-ops and that negative amounts are
 * refused.
 */
package com.jaldedor.jjceffectsuppressor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldedor.jjceffectsuppressor.example.Host;
import com.jaldedor.jjceffectsuppressor.rpg.CurseCirculation;
import com.jaldedor.jjceffectsuppressor.rpg.CursedResidue;
import java.util.Arrays;
import java.util.List;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

class CommandsTest {

    /** S5: /jjc_entity_ids lists every registered jujutsucraft entity id, sorted. */
    @Test
    void entityIdsCommandListsJujutsuCraftEntities() {
        Host host = new Host(Dist.DEDICATED_SERVER);
        ServerPlayer op = host.join("Admin", true);
        // The command's return value is the number of ids listed, and the first message must
        // repeat that number.
        int count = host.command(op, "/jjc_entity_ids");
        List<String> told = Host.drain(op);
        assertEquals("Found " + count + " JujutsuCraft entity IDs. Also printed them to the server log.", told.get(0));
        // Every line after the summary holds ids joined by comma and space, and splitting them
        // back must give exactly count ids.
        List<String> ids = told.subList(1, told.size()).stream().flatMap(line -> Arrays.stream(line.split(", "))).toList();
        assertEquals(count, ids.size());
        assertTrue(ids.containsAll(List.of("jujutsucraft:cursed_spirit_grade_31", "jujutsucraft:divine_dog_white",
                "jujutsucraft:finger_bearer")), ids.toString());
        assertTrue(ids.stream().allMatch(id -> id.startsWith("jujutsucraft:")), ids.toString());
        // Sorted order is checked by comparing the list against a sorted copy of itself.
        assertEquals(ids.stream().sorted().toList(), ids);
    }

    /** S6: /jjc_cc get and set read and write the balance; resetmint clears the ledger and re-mints earned advancements. */
    @Test
    void curseCirculationCommandReadsSetsAndReMints() {
        Host host = new Host(Dist.DEDICATED_SERVER);
        // Two displayed vanilla advancements are registered, so each one earned mints 100 / 2 = 50
        // CC.
        Advancement nether = new Advancement(new ResourceLocation("minecraft", "nether/root"),
                new DisplayInfo(Component.m_237113_("Nether"), Component.m_237113_("")), "done");
        host.server.m_129889_().add(nether);
        host.server.m_129889_().add(new Advancement(new ResourceLocation("minecraft", "end/root"),
                new DisplayInfo(Component.m_237113_("End"), Component.m_237113_("")), "done"));
        ServerPlayer op = host.join("Keeper", true);
        host.command(op, "/jjc_cc get");
        assertEquals(List.of("Keeper CC: 0.0"), Host.drain(op));
        // Earning the nether advancement mints at once, with no command involved: 0 becomes 50.
        op.m_8960_().m_135988_(nether, "done");
        assertEquals(50.0, CurseCirculation.getCc(op), 1e-9);
        Host.drain(op);
        host.command(op, "/jjc_cc set Keeper 7.5");
        host.command(op, "/jjc_cc get Keeper");
        assertEquals(List.of("Set Keeper CC to 7.5", "Keeper CC: 7.5"), Host.drain(op));
        // resetmint throws away the 7.5 set above and recomputes from the one earned advancement,
        // giving 50 again.
        host.command(op, "/jjc_cc resetmint Keeper");
        assertEquals(List.of("Cleared mint ledger and re-minted from scratch for Keeper"), Host.drain(op));
        assertEquals(50.0, CurseCirculation.getCc(op), 1e-9);
    }

    /** S7: /jjc_shikigami_info reports the nearest JujutsuCraft entity, its owner and team protection. */
    @Test
    void shikigamiInfoReportsNearestJujutsuCraftEntity() {
        Host host = new Host(Dist.DEDICATED_SERVER);
        ServerPlayer op = host.join("Megumi", true);
        // With no JujutsuCraft entity in range, the command returns 0 and sends only the 24-block
        // message.
        assertEquals(0, host.command(op, "/jjc_shikigami_info"));
        assertEquals(List.of("No JujutsuCraft entity within 24 blocks."), Host.drain(op));
        // A vanilla entity is spawned as well as the dog, and the report must still name the dog,
        // so only JujutsuCraft entities are considered.
        EntityType.f_20510_.m_262496_(host.overworld(), new BlockPos(0, 64, 1), MobSpawnType.COMMAND);
        Entity dog = JujutsucraftModEntities.DIVINE_DOG_WHITE.m_262496_(host.overworld(), new BlockPos(4, 64, 0), MobSpawnType.COMMAND);
        // Writing the op's identifier string under OWNER_UUID is what makes the report show
        // ownedByMe=true.
        dog.getPersistentData().m_128359_("OWNER_UUID", op.m_20149_());
        assertEquals(1, host.command(op, "/jjc_shikigami_info"));
        String report = Host.drain(op).get(0);
        assertTrue(report.startsWith("jujutsucraft:divine_dog_white | tamed=true ownedByMe=true"), report);
        assertTrue(report.endsWith("addon ally=true"), report);
    }

    /** Op-only commands refuse a non-op; a negative /jjc_cc set amount is refused. */
    @Test
    void adminCommandsRefuseNonOpsAndNegativeAmounts() {
        Host host = new Host(Dist.DEDICATED_SERVER);
        ServerPlayer op = host.join("Op", true);
        ServerPlayer guest = host.join("Guest", false);
        // Each line is an op-only command; for a non-op it is unknown, returns 0 and sends exactly
        // one error message.
        for (String line : List.of("/jjc_entity_ids", "/jjc_cc get", "/jjc_shikigami_info", "/jjcselect Op",
                "/jjcrpg residue Guest 5", "/jjcrpg promptmenu Op")) {
            assertEquals(0, host.command(guest, line), line);
            List<String> told = Host.drain(guest);
            assertTrue(told.size() == 1 && told.get(0).startsWith("Unknown or incomplete command"), line + " " + told);
        }
        // The refused residue command must leave the guest's residue count at zero.
        assertEquals(0, CursedResidue.count(guest));
        host.command(op, "/jjc_cc set Guest 3");
        Host.drain(op);
        // A negative amount returns 0 and leaves the 3 set just before untouched.
        assertEquals(0, host.command(op, "/jjc_cc set Guest -5"));
        assertEquals(3.0, CurseCirculation.getCc(guest), 1e-9);
    }
}
