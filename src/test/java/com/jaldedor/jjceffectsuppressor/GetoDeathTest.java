/*
 * Checks how a player who chose the geto kit keeps stored-curse orbs through death on a
 * dedicated-server Host. The death and drops events are posted by hand and the respawn goes
 * through the player list. The test then counts orbs in the new player's inventory and item
 * entities in the level. It covers the normal death path, a world that already has keepInventory
 * on, and a drops-only path where the orbs must be picked out of the drop list.
 */
package com.jaldedor.jjceffectsuppressor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldedor.jjceffectsuppressor.example.Host;
import com.jaldedor.jjceffectsuppressor.network.RpgMenuActionPacket;
import java.util.ArrayList;
import java.util.List;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

class GetoDeathTest {
    /** S23: a Geto player's stored-curse items survive death and the respawn clone; other items drop where he died; keepInventory is off again on the death screen. */
    @Test
    void getoStoredCursesSurviveDeath() {
        Host host = new Host(Dist.DEDICATED_SERVER);
        ServerPlayer geto = getoWithCurse(host, "GetoDeath");
        ItemStack curse = new ItemStack(JujutsucraftModItems.CURSED_SPIRIT_ORB).m_41714_(Component.m_237113_("Stored Curse"));
        geto.m_150109_().m_36054_(new ItemStack(Items.f_220224_, 5));
        // The death position is set so the test can check that the ordinary items drop exactly
        // there.
        geto.m_7678_(20.5, 70.0, -8.5, 0.0F, 0.0F);

        DamageSource source = new DamageSource(null, null);
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(geto, source));
        List<ItemEntity> drops = new ArrayList<>(List.of(new ItemEntity(host.overworld(), 20.5, 70.0, -8.5, curse.m_41777_()),
                new ItemEntity(host.overworld(), 20.5, 70.0, -8.5, new ItemStack(Items.f_220224_, 5))));
        // The drop list holds an orb copy and five plain items; the handler must empty it, keeping
        // the orb and spawning the others itself.
        MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(geto, source, drops));
        // keepInventory, as the test description names it, must read off again right after the
        // drops event.
        assertFalse(host.server.m_129900_().m_46170_(GameRules.f_46133_).m_46223_());
        ServerPlayer respawned = host.server.m_6846_().respawn(geto, false);
        host.tick(5);

        assertEquals(1, curses(respawned));
        // None of the ordinary items may come back with the respawned player.
        for (ItemStack stack : respawned.m_150109_().f_35974_) assertFalse(stack.m_150930_(Items.f_220224_));
        assertTrue(drops.isEmpty());
        List<ItemEntity> dropped = new ArrayList<>();
        for (Entity e : host.overworld().m_8583_()) if (e instanceof ItemEntity item) dropped.add(item);
        // Exactly one item entity, the stack of five, lies in the level at the death x of 20.5.
        assertEquals(1, dropped.size());
        assertEquals(5, dropped.get(0).m_32055_().m_41613_());
        assertEquals(20.5, dropped.get(0).m_20185_(), 1e-9);
        assertFalse(host.server.m_129900_().m_46170_(GameRules.f_46133_).m_46223_());
    }

    /** S23 rule: with keepInventory already on, the kept stored curse is not restored a second time. */
    @Test
    void keepInventoryRuleKeepsEachCurseOnce() {
        Host host = new Host(Dist.DEDICATED_SERVER);
        // With keepInventory already on, the rule keeps the orb, and the count of 1 shows it is
        // not added again on top.
        host.server.m_129900_().m_46170_(GameRules.f_46133_).m_46246_(true, host.server);
        ServerPlayer geto = getoWithCurse(host, "GetoKept");
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(geto, new DamageSource(null, null)));
        ServerPlayer respawned = host.server.m_6846_().respawn(geto, false);
        host.tick(5);
        assertEquals(1, curses(respawned));
    }

    /** S23 fallback: stored curses dropped without the shim are saved and restored, two equal stacks as two. */
    @Test
    void fallbackRestoresEachDroppedCurse() {
        Host host = new Host(Dist.DEDICATED_SERVER);
        ServerPlayer geto = getoWithCurse(host, "GetoFallback");
        List<ItemEntity> drops = new ArrayList<>();
        // Two equal orb copies go into the drops, and slot 0 is emptied so the inventory itself no
        // longer holds the orb.
        for (int i = 0; i < 2; i++) drops.add(new ItemEntity(host.overworld(), 0, 64, 0, geto.m_150109_().m_8020_(0).m_41777_()));
        geto.m_150109_().m_6836_(0, ItemStack.f_41583_);
        // Only the drops event is posted, with no death event before it, and both copies must come
        // back as 2 orbs.
        MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(geto, new DamageSource(null, null), drops));
        ServerPlayer respawned = host.server.m_6846_().respawn(geto, false);
        assertEquals(2, curses(respawned));
    }

    /**
     * Joins a player, claims the geto kit for them over the channel and gives them one orb named
     * Stored Curse.
     */
    private static ServerPlayer getoWithCurse(Host host, String name) {
        ServerPlayer geto = host.join(name, false);
        SimpleChannel.clientPlayer = geto;
        ModNetwork.CHANNEL.sendToServer(new RpgMenuActionPacket("choose_kit", "geto"));
        geto.m_150109_().m_36054_(new ItemStack(JujutsucraftModItems.CURSED_SPIRIT_ORB).m_41714_(Component.m_237113_("Stored Curse")));
        return geto;
    }

    /**
     * Sums orb counts over the main inventory, so two single orbs and one stack of two both count
     * as 2.
     */
    private static int curses(ServerPlayer player) {
        int curses = 0;
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_150930_(JujutsucraftModItems.CURSED_SPIRIT_ORB)) curses += stack.m_41613_();
        }
        return curses;
    }
}
