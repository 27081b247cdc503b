/*
 * JUnit tests that start a fresh dedicated-server Host per case, log in a non-operator player,
 * plant effects, JJC variables, NBT and inventory items, then tick or respawn and assert what the
 * mod removed and what it kept. They also check the /jjcstackdebug messages and the timing of the
 * stack sanitizer's tick pass.
 */
package com.jaldedor.jjceffectsuppressor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldedor.jjceffectsuppressor.example.Host;

import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;

import org.junit.jupiter.api.Test;

class CleanupTest {
    /** S8: the Six Eyes effect is refused; its items, JJC variables and NBT keys are scrubbed after login and on respawn. */
    @Test
    void sixEyesRefusedAndScrubbed() {
        Host host = new Host(Dist.DEDICATED_SERVER);
        ServerPlayer p = host.join("Rikugan", false);
        // Offering the Six Eyes effect for 200 ticks must be refused at once, before any tick.
        assertFalse(p.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.SIX_EYES, 200)));

        // Assumes the player carries the JJC capability; without it orElse gives null and the next
        // line throws.
        PlayerVariables vars = p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).orElse(null);
        vars.FlagSixEyes = true;
        // One key to scrub and one to keep, so the asserts can tell removing the Rikugan key apart
        // from dropping the whole jjc compound.
        CompoundTag nested = new CompoundTag();
        nested.m_128405_("Rikugan", 1);
        nested.m_128405_("keep", 2);
        p.getPersistentData().m_128379_("six_eyes_unlocked", true);
        p.getPersistentData().m_128365_("jjc", nested);
        // An orb renamed "Six Eyes" in slot 3 must be removed while the unnamed finger in slot 4
        // stays.
        p.m_150109_().m_6836_(3, new ItemStack(JujutsucraftModItems.CURSED_SPIRIT_ORB).m_41714_(Component.m_237113_("Six Eyes")));
        p.m_150109_().m_6836_(4, new ItemStack(JujutsucraftModItems.SUKUNA_FINGER));
        // A single tick is enough for every one of these to be scrubbed.
        host.tick(1);
        assertFalse(vars.FlagSixEyes);
        assertFalse(p.getPersistentData().m_128441_("six_eyes_unlocked"));
        assertFalse(p.getPersistentData().m_128469_("jjc").m_128441_("Rikugan"));
        assertEquals(2, p.getPersistentData().m_128469_("jjc").m_128451_("keep"));
        assertTrue(p.m_150109_().m_8020_(3).m_41619_());
        assertTrue(p.m_150109_().m_8020_(4).m_150930_(JujutsucraftModItems.SUKUNA_FINGER));

        // Respawn is checked on its own: a head item named "Rikugan Blindfold" must be gone from
        // the respawned player.
        p.m_8061_(EquipmentSlot.HEAD, new ItemStack(JujutsucraftModItems.CURSED_SPIRIT_ORB).m_41714_(Component.m_237113_("Rikugan Blindfold")));
        ServerPlayer respawned = host.server.m_6846_().respawn(p, true);
        assertTrue(respawned.m_6844_(EquipmentSlot.HEAD).m_41619_());
    }

    /** S9: JJC starter items are removed after login and on respawn; stored-curse items, other items and JJC items already held are kept. */
    @Test
    void starterItemsRemovedStoredCursesKept() {
        Host host = new Host(Dist.DEDICATED_SERVER);
        ServerPlayer p = host.join("Starter", false);
        // Same book item as the plain starter copy but tagged StoredCurse; the asserts show the
        // tag, not the item alone, decides whether it stays.
        ItemStack storedCurse = new ItemStack(JujutsucraftModItems.CURSED_TECHNIQUE_BOOK);
        storedCurse.m_41784_().m_128359_("StoredCurse", "jujutsucraft:cursed_spirit_grade_31");
        Inventory inv = p.m_150109_();
        inv.m_6836_(0, new ItemStack(JujutsucraftModItems.CURSED_TECHNIQUE_BOOK));
        inv.m_6836_(1, storedCurse);
        inv.m_6836_(2, new ItemStack(Items.f_42695_));
        host.tick(1);
        assertTrue(inv.m_8020_(0).m_41619_());
        assertTrue(inv.m_8020_(1).m_150930_(JujutsucraftModItems.CURSED_TECHNIQUE_BOOK));
        assertTrue(inv.m_8020_(2).m_150930_(Items.f_42695_));

        // A plain book placed before respawn must be gone from the respawned player, while slot
        // 1's stored-curse book carries over.
        inv.m_6836_(5, new ItemStack(JujutsucraftModItems.CURSED_TECHNIQUE_BOOK));
        ServerPlayer respawned = host.server.m_6846_().respawn(p, true);
        assertTrue(respawned.m_150109_().m_8020_(5).m_41619_());
        assertTrue(respawned.m_150109_().m_8020_(1).m_150930_(JujutsucraftModItems.CURSED_TECHNIQUE_BOOK));

        // After 80 more ticks a plain book added and carried through another respawn and a tick is
        // kept, so the removal no longer fires by then.
        host.tick(80);
        respawned.m_150109_().m_6836_(6, new ItemStack(JujutsucraftModItems.CURSED_TECHNIQUE_BOOK));
        ServerPlayer returned = host.server.m_6846_().respawn(respawned, true);
        host.tick(1);
        assertTrue(returned.m_150109_().m_8020_(6).m_150930_(JujutsucraftModItems.CURSED_TECHNIQUE_BOOK));
    }

    /** S22: /jjcstackdebug reports the held stack against its twin; /jjcstackdebug fix clears stray vanilla tags and merges, leaving JJC items alone. */
    @Test
    void stackDebugCommandAndFix() {
        Host host = new Host(Dist.DEDICATED_SERVER);
        ServerPlayer p = host.join("Stacker", false);
        host.command(p, "/jjcstackdebug");
        // With nothing held the command prints only its usage hint.
        assertEquals(List.of("Hold the item you want to compare, then run /jjcstackdebug."), Host.drain(p));

        Inventory inv = p.m_150109_();
        // Ten shards with stray RepairCost and empty ForgeCaps tags are the held stack in slot 0,
        // beside twenty clean shards in slot 1 and a JJC orb with ForgeCaps in slot 2.
        ItemStack dirty = new ItemStack(Items.f_42695_, 10);
        dirty.m_41784_().m_128405_("RepairCost", 0);
        dirty.m_41784_().m_128365_("ForgeCaps", new CompoundTag());
        ItemStack jjc = new ItemStack(JujutsucraftModItems.CURSED_SPIRIT_ORB);
        jjc.m_41784_().m_128365_("ForgeCaps", new CompoundTag());
        inv.m_6836_(0, dirty);
        inv.m_6836_(1, new ItemStack(Items.f_42695_, 20));
        inv.m_6836_(2, jjc);
        host.command(p, "/jjcstackdebug");
        List<String> debug = Host.drain(p);
        assertTrue(debug.contains("Held item: minecraft:prismarine_shard x10"));
        assertTrue(debug.contains("Same item + tags: false"));
        assertTrue(debug.contains("NBT differences: only held has RepairCost, only held has ForgeCaps"));

        host.command(p, "/jjcstackdebug fix");
        // Two stacks touched: slot 0 loses its tags and slot 1 merges into it, 10 + 20 = 30,
        // leaving slot 1 empty; the orb keeps ForgeCaps.
        assertEquals(List.of("JJC stack sanitizer touched 2 vanilla stack(s)."), Host.drain(p));
        assertEquals(30, inv.m_8020_(0).m_41613_());
        assertNull(inv.m_8020_(0).m_41783_());
        assertTrue(inv.m_8020_(1).m_41619_());
        assertTrue(inv.m_8020_(2).m_41783_().m_128441_("ForgeCaps"));
        // A second run finds nothing left to clean and reports 0.
        host.command(p, "/jjcstackdebug fix");
        assertEquals(List.of("No safe vanilla stacks needed cleanup.", "JJC stack sanitizer touched 0 vanilla stack(s)."), Host.drain(p));
    }

    /** S22: the tick pass sanitizes on the first tick and then only about every 40 ticks. */
    @Test
    void stackSanitizerRunsEveryFortyTicks() {
        Host host = new Host(Dist.DEDICATED_SERVER);
        ServerPlayer p = host.join("Sanitized", false);
        ItemStack first = new ItemStack(Items.f_220224_, 5);
        // A zero Damage tag is the stray tag here; the first tick's pass strips it.
        first.m_41784_().m_128405_("Damage", 0);
        p.m_150109_().m_6836_(7, first);
        host.tick(1);
        assertNull(p.m_150109_().m_8020_(7).m_41783_());

        ItemStack second = new ItemStack(Items.f_220224_, 5);
        second.m_41784_().m_128405_("Damage", 0);
        p.m_150109_().m_6836_(7, second);
        // Ticks 2 to 31 fall between passes, so the new stack keeps its tag; by tick 46 the next
        // pass, about 40 ticks after the first, has cleaned it.
        host.tick(30);
        assertTrue(p.m_150109_().m_8020_(7).m_41782_());
        host.tick(15);
        assertNull(p.m_150109_().m_8020_(7).m_41783_());
    }
}
