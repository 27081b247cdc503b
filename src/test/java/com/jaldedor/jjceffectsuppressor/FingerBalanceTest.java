/*
 * Tests the limits the mod puts on Sukuna fingers, using a dedicated-server Host and events posted
 * straight to the Forge bus. One test checks that finger bearer drops are cut down to zero or one
 * finger, while other drops and other curses are left alone. The other checks who may eat fingers,
 * the cooldown and grade cap on eating, the cap on the Sukuna effect, and where returned fingers
 * go. Fingers coming back from the body item land in the inventory or, when it is full, on the
 * ground, which the helpers count across the whole level.
 */
package com.jaldedor.jjceffectsuppressor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldedor.jjceffectsuppressor.example.Host;
import com.jaldedor.jjceffectsuppressor.network.RpgMenuActionPacket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

class FingerBalanceTest {
    /**
     * Every finger check in this class compares items against this one item.
     */
    private static final Item FINGER = JujutsucraftModItems.SUKUNA_FINGER;

    /** S11: a finger bearer drops at most one finger (about half the time); other curses keep their drops. */
    @Test
    void fingerBearerDropsAtMostOneFinger() {
        Host host = new Host(Dist.DEDICATED_SERVER);
        ServerLevel level = host.overworld();
        LivingEntity bearer = JujutsucraftModEntities.FINGER_BEARER.m_262496_(level, new BlockPos(4, 64, 4), MobSpawnType.COMMAND);
        Set<Integer> fingerCounts = new HashSet<>();
        // Each of forty fresh drop lists holds a three-finger stack. If a finger drops about half
        // the time, never seeing both 0 and 1 has a chance near 2 in 2^40, so the set must end as
        // {0, 1}.
        for (int i = 0; i < 40; i++) {
            List<ItemEntity> drops = new ArrayList<>(List.of(new ItemEntity(level, 4, 64, 4, new ItemStack(FINGER, 3)),
                    new ItemEntity(level, 4, 64, 4, new ItemStack(Items.f_220224_))));
            MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(bearer, new DamageSource(null, null), drops));
            fingerCounts.add(drops.stream().filter(d -> d.m_32055_().m_150930_(FINGER)).mapToInt(d -> d.m_32055_().m_41613_()).sum());
            // The non-finger drop must survive every roll.
            assertTrue(drops.stream().anyMatch(d -> d.m_32055_().m_150930_(Items.f_220224_)));
        }
        assertEquals(Set.of(0, 1), fingerCounts);
        LivingEntity curse = JujutsucraftModEntities.CURSED_SPIRIT_GRADE_31.m_262496_(level, new BlockPos(6, 64, 6), MobSpawnType.COMMAND);
        List<ItemEntity> curseDrops = new ArrayList<>(List.of(new ItemEntity(level, 6, 64, 6, new ItemStack(FINGER, 3))));
        MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(curse, new DamageSource(null, null), curseDrops));
        // A curse other than the bearer keeps its full three-finger stack.
        assertEquals(3, curseDrops.get(0).m_32055_().m_41613_());
    }

    /** S11: only Yuji eats fingers, up to the grade cap with a one-minute cooldown; the Sukuna effect is capped; others are stripped; fingers that do not fit are dropped. */
    @Test
    void fingerUseAndEatLimits() {
        Host host = new Host(Dist.DEDICATED_SERVER);
        ServerPlayer yuji = host.join("FingerYuji", false);
        ServerPlayer other = host.join("FingerOther", false);
        Function<ServerPlayer, Boolean> rightClickCanceled = player -> MinecraftForge.EVENT_BUS.post(
                new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND));
        ToIntFunction<ServerPlayer> fingersHeld = player -> player.m_150109_().f_35974_.stream()
                .filter(s -> s.m_150930_(FINGER)).mapToInt(ItemStack::m_41613_).sum();
        PlayerVariables otherVars = other.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).orElse(null);
        otherVars.BodyItem = new ItemStack(FINGER, 2);
        other.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.SUKUNA_EFFECT, 6000, 2));
        other.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(FINGER));
        // Without the divergent_fist kit, using a finger is canceled.
        assertTrue(rightClickCanceled.apply(other));
        // After 40 ticks the non-Yuji player is stripped: the two body fingers return and join the
        // one in hand for 3, and the Sukuna effect is removed.
        host.tick(40);
        assertTrue(otherVars.BodyItem.m_41619_());
        assertEquals(3, fingersHeld.applyAsInt(other));
        assertFalse(other.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT));
        // With all 36 inventory slots full, the next two body fingers have nowhere to go and must
        // drop into the level.
        fillInventory(other);
        otherVars.BodyItem = new ItemStack(FINGER, 2);
        host.tick(40);
        assertEquals(2, fingersDropped(host));

        SimpleChannel.clientPlayer = yuji;
        // Choosing divergent_fist makes this player the one who is allowed to eat.
        ModNetwork.CHANNEL.sendToServer(new RpgMenuActionPacket("choose_kit", "divergent_fist"));
        PlayerVariables yujiVars = yuji.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).orElse(null);
        yuji.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(FINGER));
        assertFalse(rightClickCanceled.apply(yuji));
        yujiVars.BodyItem = new ItemStack(FINGER, 3);
        yuji.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.SUKUNA_EFFECT, 99999, 4));
        // Eating with three body fingers and a strong effect leaves the body at 1, the grade cap.
        // The other 2 go to the inventory for 3 held, and the effect is cut to amplifier 0 for 660
        // ticks.
        MinecraftForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(yuji, new ItemStack(FINGER)));
        assertEquals(1, yujiVars.BodyItem.m_41613_());
        assertEquals(3, fingersHeld.applyAsInt(yuji));
        MobEffectInstance sukuna = yuji.m_21124_(JujutsucraftModMobEffects.SUKUNA_EFFECT);
        assertEquals(0, sukuna.m_19564_());
        assertEquals(660, sukuna.m_19557_());
        Host.drain(yuji);
        // Right after eating, use is canceled with the 60-second cooldown message.
        assertTrue(rightClickCanceled.apply(yuji));
        // 1200 ticks covers the 60 seconds at 20 ticks a second, yet use is still canceled, now by
        // the grade cap.
        host.tick(1200);
        assertTrue(rightClickCanceled.apply(yuji));
        assertEquals(List.of("Your body is still processing the last Sukuna finger. Wait 60s.",
                "Your current grade can only contain 1 Sukuna finger. Grade up before eating more."), Host.drain(yuji));
        fillInventory(yuji);
        yujiVars.BodyItem = new ItemStack(FINGER, 4);
        // Four body fingers against a cap of 1 push 3 out of a full inventory, so the level holds
        // the 2 from before plus 3, which is 5.
        MinecraftForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(yuji, new ItemStack(FINGER)));
        assertEquals(5, fingersDropped(host));
    }

    private static void fillInventory(ServerPlayer player) {
        for (int i = 0; i < 36; i++) {
            player.m_150109_().m_6836_(i, new ItemStack(Items.f_42695_, 64));
        }
    }

    /**
     * Counts finger items across every entity in the overworld, so drops from earlier in the same
     * test are included.
     */
    private static int fingersDropped(Host host) {
        int dropped = 0;
        for (Entity e : host.overworld().m_8583_()) {
            if (e instanceof ItemEntity item && item.m_32055_().m_150930_(FINGER)) dropped += item.m_32055_().m_41613_();
        }
        return dropped;
    }
}
