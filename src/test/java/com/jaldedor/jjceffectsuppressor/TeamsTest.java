/*
 * Runs the /jakesteams commands through Host as several joined players and reads each player's
 * messages back with Host.drain. It then posts attack and hurt events whose source is a tamed
 * summon or an unowned curse and checks which ones the mod cancels. The first test walks one team
 * from creation to disband; the second builds a two-player team and tests protection against the
 * summon and against a curse.
 */
package com.jaldedor.jjceffectsuppressor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldedor.jjceffectsuppressor.example.Host;
import java.util.List;
import net.mcreator.jujutsucraft.entity.DivineDogWhiteEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import org.junit.jupiter.api.Test;

class TeamsTest {

    /** S21: a team is created, joined, listed, kicked from, left and disbanded through /jakesteams. */
    @Test
    void teamCommandsLifecycle() {
        Host host = new Host(Dist.DEDICATED_SERVER);
        ServerPlayer owner = host.join("TeamOwner", false);
        ServerPlayer mate = host.join("TeamMate", false);
        ServerPlayer third = host.join("TeamThird", false);
        host.command(owner, "/jakesteams create Red");
        host.command(owner, "/jakesteams invite TeamMate");
        host.command(mate, "/jakesteams accept");
        // A member who is not the owner tries to invite, so the mate receives the refusal after
        // its own join notice.
        host.command(mate, "/jakesteams invite TeamThird");
        assertTrue(Host.drain(mate).containsAll(List.of("TeamMate joined Jake's Team 'Red'.", "Only the Jake's Team owner can invite players.")));
        // Discards the owner's earlier messages so the next drain holds only the four-line info
        // reply, which assertEquals checks in full.
        Host.drain(owner);
        host.command(owner, "/jakesteams info");
        assertEquals(List.of("Jake's Team: Red [Owner]", "Summon friendly-fire protection: ON", "- TeamOwner [Owner]", "- TeamMate"), Host.drain(owner));

        host.command(owner, "/jakesteams kick TeamMate");
        assertTrue(Host.drain(mate).contains("You were removed from Jake's Team 'Red'."));
        // After the kick, TeamThird is invited and accepts, so that its leave notice can be
        // checked on the owner's side.
        host.command(owner, "/jakesteams invite TeamThird");
        host.command(third, "/jakesteams accept");
        host.command(third, "/jakesteams leave");
        assertTrue(Host.drain(owner).contains("TeamThird left Jake's Team 'Red'."));
        host.command(owner, "/jakesteams help");
        host.command(owner, "/jakesteams disband");
        host.command(owner, "/jakesteams info");
        // Nothing is drained between help, disband and info, so all three replies land in this one
        // list.
        List<String> told = Host.drain(owner);
        assertTrue(told.containsAll(List.of("/jakesteams create <name> | invite <player> | accept | leave | disband | kick <player> | info",
                "Jake's Team 'Red' was disbanded.", "Jake's Team: none")), told.toString());
    }

    /** S21: a tamed JJC summon cannot attack or hurt its owner's teammate, but still hits others; an enemy's unowned curse is not taken for a teammate's. */
    @Test
    void summonSparesTeammates() {
        Host host = new Host(Dist.DEDICATED_SERVER);
        ServerPlayer owner = host.join("DogOwner", false);
        ServerPlayer mate = host.join("DogMate", false);
        ServerPlayer stranger = host.join("DogStranger", false);
        host.command(owner, "/jakesteams create Kennel");
        host.command(owner, "/jakesteams invite DogMate");
        host.command(mate, "/jakesteams accept");
        DivineDogWhiteEntity dog = JujutsucraftModEntities.DIVINE_DOG_WHITE.m_262496_(host.overworld(), new BlockPos(3, 64, 3), MobSpawnType.COMMAND);
        // The owner's m_20149_ value under OWNER_UUID is the only link set between the dog and its
        // owner.
        dog.getPersistentData().m_128359_("OWNER_UUID", owner.m_20149_());
        // The dog fills both entity slots of the damage source, and the events are only posted, so
        // only their cancel flag and amount are read.
        DamageSource bite = new DamageSource(dog, dog);

        LivingAttackEvent attackMate = new LivingAttackEvent(mate, bite, 6.0F);
        MinecraftForge.EVENT_BUS.post(attackMate);
        LivingHurtEvent hurtMate = new LivingHurtEvent(mate, bite, 6.0F);
        MinecraftForge.EVENT_BUS.post(hurtMate);
        LivingAttackEvent attackStranger = new LivingAttackEvent(stranger, bite, 6.0F);
        MinecraftForge.EVENT_BUS.post(attackStranger);
        // Both events aimed at the teammate are cancelled and the hurt amount drops from 6 to 0,
        // while the same bite on the stranger stays live.
        assertTrue(attackMate.isCanceled());
        assertTrue(hurtMate.isCanceled());
        assertEquals(0.0F, hurtMate.getAmount());
        assertFalse(attackStranger.isCanceled());

        // A curse with no recorded owner belongs to the nearest player of its technique, not to the victim's teammate.
        ServerPlayer enemy = host.join("CurseEnemy", false);
        // Both players get technique value 18, so nearness alone decides which of them owns the
        // curse.
        for (ServerPlayer geto : List.of(owner, enemy)) {
            geto.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).orElse(null).PlayerCurseTechnique = 18;
        }
        owner.m_7678_(40, 64, 40, 0.0F, 0.0F);
        enemy.m_7678_(5, 64, 5, 0.0F, 0.0F);
        // With the positions set above, the curse at 4,64,4 is about 1.4 blocks from the enemy and
        // about 51 from the owner, so it counts as the enemy's and the attack on the owner's
        // teammate is not cancelled.
        LivingEntity curse = JujutsucraftModEntities.CURSED_SPIRIT_GRADE_31.m_262496_(host.overworld(), new BlockPos(4, 64, 4), MobSpawnType.COMMAND);
        LivingAttackEvent attackByCurse = new LivingAttackEvent(mate, new DamageSource(curse, curse), 6.0F);
        MinecraftForge.EVENT_BUS.post(attackByCurse);
        assertFalse(attackByCurse.isCanceled());
    }
}
