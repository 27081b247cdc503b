/*
 * Checks the mod's server-side rules on a Host in dedicated-server mode: which mob effects players
 * and JJC mobs may receive, how a tick strips effects forced past that refusal, how base attribute
 * values and health are reset or rolled back each tick, and which spawn events are cancelled. Each
 * test builds a fresh Host, then mixes direct calls on entities, events posted to the global Forge
 * bus and Host.tick, and reads the results from effects, attributes, persistent data and event
 * flags.
 */
package com.jaldedor.jjceffectsuppressor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldedor.jjceffectsuppressor.example.Host;

import java.util.List;
import java.util.UUID;

import net.mcreator.jujutsucraft.entity.CursedSpiritGrade31Entity;
import net.mcreator.jujutsucraft.entity.DivineDogWhiteEntity;
import net.mcreator.jujutsucraft.entity.FingerBearerEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;

import org.junit.jupiter.api.Test;

class SuppressionTest {
    /** S2: vanilla buffs are refused on players, and removed on the next tick when something forces them in; JJC mobs lose Strength and Resistance only. */
    @Test
    void buffsRefusedAndRemovedOnPlayersAndJujutsuCraftMobs() {
        Host host = new Host(Dist.DEDICATED_SERVER);
        ServerPlayer p = host.join("Buffed", false);
        // The same four effects drive both halves of the test: first each must be refused, then
        // each is forced in and must be gone after one tick.
        List<MobEffect> buffs = List.of(MobEffects.f_19600_, MobEffects.f_19606_, MobEffects.f_19596_, MobEffects.f_19616_);
        for (MobEffect buff : buffs) {
            assertFalse(p.m_7292_(new MobEffectInstance(buff, 200, 1)));
        }
        // The pig is the control: a spawned non-JJC mob that must accept the effect the JJC curse
        // refuses.
        LivingEntity curse = JujutsucraftModEntities.CURSED_SPIRIT_GRADE_31.m_262496_(host.overworld(), new BlockPos(4, 64, 4), MobSpawnType.NATURAL);
        LivingEntity pig = EntityType.f_20510_.m_262496_(host.overworld(), new BlockPos(8, 64, 8), MobSpawnType.NATURAL);
        assertFalse(curse.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 200)));
        assertTrue(pig.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 200)));

        List<LivingEntity> forced = List.of(p, curse);
        // At LOWEST priority this runs after the mod's own listener and sets the result back to
        // DEFAULT, so the effects now go in; matching only these two entities leaves other targets
        // alone, which matters because the static bus keeps this listener after the test ends.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, MobEffectEvent.Applicable.class,
                event -> { if (forced.contains(event.getEntity())) event.setResult(Event.Result.DEFAULT); });
        for (MobEffect buff : buffs) {
            assertTrue(p.m_7292_(new MobEffectInstance(buff, 200, 1)));
            assertTrue(curse.m_7292_(new MobEffectInstance(buff, 200, 1)));
        }
        host.tick(1);
        assertTrue(p.m_21220_().isEmpty());
        // The curse loses only the first two listed effects and keeps the other two, while the
        // player above keeps none at all.
        assertFalse(curse.m_21023_(MobEffects.f_19600_) || curse.m_21023_(MobEffects.f_19606_));
        assertTrue(curse.m_21023_(MobEffects.f_19596_) && curse.m_21023_(MobEffects.f_19616_));
        // The pig keeps its effect, so among these entities the tick clean-up touches only the
        // player and the JJC mob.
        assertTrue(pig.m_21023_(MobEffects.f_19600_));
    }

    /** S2 and S26: JJC shared cooldowns are refused on players except while the native-domain window is open; the window counts down. */
    @Test
    void sharedCooldownOnlyInsideNativeDomainWindow() {
        Host host = new Host(Dist.DEDICATED_SERVER);
        ServerPlayer p = host.join("Cooldown", false);
        // With no window count set, both shared cooldowns are refused; the technique effect below
        // is not one of them and goes in.
        assertFalse(p.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME, 100)));
        assertFalse(p.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_SIMPLE_DOMAIN, 100)));
        assertTrue(p.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE, 100)));

        // Writes 3 under the window key; while that count is above zero the shared cooldown is
        // accepted.
        p.getPersistentData().m_128405_("jjces_allow_native_domain_cooldown_ticks", 3);
        assertTrue(p.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME, 100)));
        // Trace: 3 minus one per tick gives 1 after two ticks, and the next two ticks stop at 0
        // instead of reaching -1.
        host.tick(2);
        assertEquals(1, p.getPersistentData().m_128451_("jjces_allow_native_domain_cooldown_ticks"));
        host.tick(2);
        assertEquals(0, p.getPersistentData().m_128451_("jjces_allow_native_domain_cooldown_ticks"));
        // With the count at 0 another shared cooldown is refused, yet the one accepted inside the
        // window stays, so closing the window only blocks new ones.
        assertFalse(p.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT, 100)));
        assertTrue(p.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME));
    }

    /** S3: a tick resets base armor, toughness, max health, attack damage and speed; a legal heal stays, an illegal health rise is rolled back. */
    @Test
    void vanillaStatsClampedAndIllegalHealthRiseRolledBack() {
        Host host = new Host(Dist.DEDICATED_SERVER);
        ServerPlayer p = host.join("Clamped", false);
        // Health 12 is ticked in before rising to 16, and that rise survives the next tick.
        p.m_21153_(12.0F);
        host.tick(1);
        p.m_21153_(16.0F);
        host.tick(1);
        assertEquals(16.0F, p.m_21223_());

        // Base values 5, 2, 40, 6 and 1.6 go on the five attributes, plus a +20 addition modifier
        // on the third; after one tick the checks below expect 0, 0, 20, 1 and 4.
        p.m_21051_(Attributes.f_22284_).m_22100_(5.0);
        p.m_21051_(Attributes.f_22285_).m_22100_(2.0);
        p.m_21051_(Attributes.f_22276_).m_22100_(40.0);
        p.m_21051_(Attributes.f_22281_).m_22100_(6.0);
        p.m_21051_(Attributes.f_22283_).m_22100_(1.6);
        p.m_21051_(Attributes.f_22276_).m_22125_(new AttributeModifier(UUID.randomUUID(), "jjc boost", 20.0, AttributeModifier.Operation.ADDITION));
        // 30 is above the 16 held on the previous tick, and the tick brings it back to 16.
        p.m_21153_(30.0F);
        host.tick(1);
        assertEquals(0.0, p.m_21051_(Attributes.f_22284_).m_22115_());
        assertEquals(0.0, p.m_21051_(Attributes.f_22285_).m_22115_());
        assertEquals(20.0, p.m_21051_(Attributes.f_22276_).m_22115_());
        assertEquals(1.0, p.m_21051_(Attributes.f_22281_).m_22115_());
        assertEquals(4.0, p.m_21051_(Attributes.f_22283_).m_22115_());
        assertEquals(16.0F, p.m_21223_());
    }

    /** S3: after damage, health is held at the damaged value for 8 ticks, then may rise again. */
    @Test
    void freshDamageKeptForEightTicks() {
        Host host = new Host(Dist.DEDICATED_SERVER);
        ServerPlayer p = host.join("Damaged", false);
        host.tick(1);
        // Health is lowered to 14 by hand to match the 6-point hit the event reports.
        MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(p, new DamageSource(null, null), 6.0F));
        p.m_21153_(14.0F);
        // Trace: these 7 ticks and the next one make 8 after the damage, so the rise to 20 on that
        // eighth tick is pulled back to 14; on the ninth tick the same rise stays.
        host.tick(7);
        p.m_21153_(20.0F);
        host.tick(1);
        assertEquals(14.0F, p.m_21223_());
        p.m_21153_(20.0F);
        host.tick(1);
        assertEquals(20.0F, p.m_21223_());
    }

    /** S10: natural JJC spawns are refused unless they are curses; summons and quest spawns pass. */
    @Test
    void naturalJujutsuCraftSpawnsFilteredCursesAllowed() {
        // Only the level is used: the entities below are built directly and never added to it, and
        // each event carries its own spawn type.
        ServerLevel level = new Host(Dist.DEDICATED_SERVER).overworld();
        var curse = new MobSpawnEvent.FinalizeSpawn(new CursedSpiritGrade31Entity(JujutsucraftModEntities.CURSED_SPIRIT_GRADE_31, level), MobSpawnType.NATURAL);
        var bearer = new MobSpawnEvent.FinalizeSpawn(new FingerBearerEntity(JujutsucraftModEntities.FINGER_BEARER, level), MobSpawnType.CHUNK_GENERATION);
        var dog = new MobSpawnEvent.FinalizeSpawn(new DivineDogWhiteEntity(JujutsucraftModEntities.DIVINE_DOG_WHITE, level), MobSpawnType.NATURAL);
        var summonedDog = new MobSpawnEvent.FinalizeSpawn(new DivineDogWhiteEntity(JujutsucraftModEntities.DIVINE_DOG_WHITE, level), MobSpawnType.MOB_SUMMONED);
        var questBearer = new MobSpawnEvent.FinalizeSpawn(new FingerBearerEntity(JujutsucraftModEntities.FINGER_BEARER, level), MobSpawnType.NATURAL);
        // Set to true, this key lets a NATURAL finger bearer through, where the NATURAL dog is
        // cancelled.
        questBearer.getEntity().getPersistentData().m_128379_("jjcrpg_quest_spawn", true);
        for (MobSpawnEvent.FinalizeSpawn event : List.of(curse, bearer, dog, summonedDog, questBearer)) {
            MinecraftForge.EVENT_BUS.post(event);
        }
        assertFalse(curse.isSpawnCancelled());
        assertTrue(bearer.isSpawnCancelled());
        assertTrue(dog.isSpawnCancelled());
        assertFalse(summonedDog.isSpawnCancelled());
        assertFalse(questBearer.isSpawnCancelled());
    }
}
