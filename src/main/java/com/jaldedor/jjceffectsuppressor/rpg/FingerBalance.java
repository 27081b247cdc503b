/*
 * Limits how Sukuna fingers are obtained, eaten and held by players, through Forge event handlers
 * that read and write a player-variables capability found by reflection. Finger-bearer drops are
 * cut to at most one finger. Right-clicking a finger checks the user kind, a 60-second cooldown
 * and a grade-based cap, then saves the finger count and CE values in persistent data. The
 * finish-eating handler reads those saved values to limit the CE gain, then trims excess fingers
 * and clamps the Sukuna effect. Every 40 ticks the player tick handler repeats the trimming and
 * clamping, and empties the fingers of players who are not Yuji/Divergent users.
 */
package com.jaldedor.jjceffectsuppressor.rpg;

import java.lang.reflect.Field;
import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class FingerBalance {
    private static final ResourceLocation SUKUNA_FINGER_ID = new ResourceLocation("jujutsucraft", "sukuna_finger");
    private static final ResourceLocation SUKUNA_EFFECT_ID = new ResourceLocation("jujutsucraft", "sukuna_effect");
    /**
     * The cooldown message divides ticks by 20, so these 1200 ticks show as 60 seconds.
     */
    private static final int FINGER_EAT_COOLDOWN_TICKS = 20 * 60;

    /**
     * Every member is static, so no instances are created.
     */
    private FingerBalance() {}

    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        // Returns before any work when the event or entity is null or when the level's f_46443_
        // flag is set.
        if (event == null || event.getEntity() == null || event.getEntity().m_9236_().f_46443_) {
            return;
        }

        // The dying entity's type id decides whether it counts as a finger bearer.
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(event.getEntity().m_6095_());
        if (!isFingerBearerLike(id)) {
            return;
        }

        Item finger = sukunaFingerItem();
        // When no finger item is registered, the drops are left as they are, so fingers are not
        // removed with nothing to replace them.
        if (finger == Items.f_41852_) {
            return;
        }

        // Every finger drop is removed first, whatever its stack size, so the entity yields at
        // most one finger in total.
        event.getDrops().removeIf(drop -> drop != null && isSukunaFinger(drop.m_32055_()));

        // Replace any finger drops with a single finger at a 50% chance.
        if (event.getEntity().m_217043_().m_188501_() < 0.50f) {
            // The replacement spawns half a block above the entity's position, as a stack of
            // exactly one.
            ItemEntity itemEntity = new ItemEntity(event.getEntity().m_9236_(),
                    event.getEntity().m_20185_(),
                    event.getEntity().m_20186_() + 0.5D,
                    event.getEntity().m_20189_(),
                    new ItemStack(finger, 1));
            itemEntity.m_32060_();
            event.getDrops().add(itemEntity);
        }
    }

    @SubscribeEvent
    public static void onRightClickFinger(PlayerInteractEvent.RightClickItem event) {
        // Only server players holding a finger are handled; any other use passes through
        // unchanged.
        if (!(event.getEntity() instanceof ServerPlayer player) || !isSukunaFinger(event.getItemStack())) {
            return;
        }

        // Each rejection below cancels the use with FAIL and shows a status message, so eating
        // never starts and the finish handler does not run for it.
        if (!isYujiUser(player)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            player.m_5661_(Component.m_237113_("Only Yuji / Divergent Fist users can consume Sukuna fingers."), true);
            return;
        }

        int current = currentBodyFingerCount(player);
        int cap = maxFingerCapFor(player);
        long now = player.m_9236_().m_46467_();
        CompoundTag data = player.getPersistentData();
        long remaining = 0L;
        // Without a stored tick, remaining stays 0, so the first finger is never blocked by the
        // cooldown.
        if (data.m_128441_("jjces_last_sukuna_finger_eat_tick")) {
            long last = data.m_128454_("jjces_last_sukuna_finger_eat_tick");
            // For example, a finger eaten 1000 ticks ago gives 1200 - 1000 = 200 ticks left.
            remaining = FINGER_EAT_COOLDOWN_TICKS - (now - last);
        }

        if (remaining > 0L) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            player.m_5661_(Component.m_237113_("Your body is still processing the last Sukuna finger. Wait "
                    + Math.max(1L, (remaining + 19L) / 20L) + "s."), true);
            return;
        }

        // The cap check comes after the cooldown, so a player at the cap who is still on cooldown
        // sees the cooldown message.
        if (current >= cap) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            player.m_5661_(Component.m_237113_("Your current grade can only contain " + cap + " Sukuna finger" + (cap == 1 ? "" : "s") + ". Grade up before eating more."), true);
            return;
        }

        // The values are saved only after every check has passed; clampFingerCeReward reads these
        // three keys when eating finishes to measure what the finger added. Without vars, both CE
        // values are saved as 0.
        Object vars = getVars(player);
        data.m_128405_("jjces_pre_sukuna_fingers", Math.max(0, current));
        data.m_128347_("jjces_pre_sukuna_ce_max", getDoubleField(vars, "PlayerCursePowerMAX", 0.0D));
        data.m_128347_("jjces_pre_sukuna_ce", getDoubleField(vars, "PlayerCursePower", 0.0D));
    }

    @SubscribeEvent
    public static void onFinishEatingFinger(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !isSukunaFinger(event.getItem())) {
            return;
        }

        // Only Yuji/Divergent users are balanced here; others are stripped on tick.
        if (!isYujiUser(player)) {
            return;
        }

        int cap = maxFingerCapFor(player);
        int rawCount = currentBodyFingerCount(player);
        // The raw body count clamped to 0..cap is the value used for the CE limit and the effect
        // clamp below.
        int count = Math.max(0, Math.min(cap, rawCount));

        // Fingers past the cap are taken out of the body and given back, e.g. raw 7 with cap 6
        // leaves 6 and returns 1.
        if (rawCount > cap) {
            int extra = rawCount - cap;
            setBodyFingerCount(player, cap);
            Item finger = sukunaFingerItem();
            if (finger != Items.f_41852_ && extra > 0) {
                giveOrDrop(player, new ItemStack(finger, extra));
            }
        }

        // The right-click cooldown is measured from this tick.
        player.getPersistentData().m_128356_("jjces_last_sukuna_finger_eat_tick", player.m_9236_().m_46467_());
        player.getPersistentData().m_128405_("jjces_balanced_sukuna_fingers", Math.max(0, count));
        // This runs after trimming, so fingers that were given back do not count toward the
        // allowed CE gain.
        clampFingerCeReward(player, count);
        clampSukunaEffect(player, Math.max(0, count));
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, at the END phase, and only for server players.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        // Work runs only on ticks where the player's tick counter is a multiple of 40.
        if ((player.f_19797_ % 40) != 0) {
            return;
        }

        // Non-Yuji/Divergent users may not contain Sukuna fingers. Move any body
        // fingers back to the inventory (or drop them) and remove the Sukuna effect.
        if (!isYujiUser(player)) {
            int stored = currentBodyFingerCount(player);
            if (stored > 0) {
                setBodyFingerCount(player, 0);
                Item finger = sukunaFingerItem();
                if (finger != Items.f_41852_) {
                    giveOrDrop(player, new ItemStack(finger, stored));
                }
                player.m_5661_(Component.m_237113_("Sukuna fingers can only be contained by Yuji / Divergent Fist users."), true);
            }

            // The effect is removed from such players even when they held no fingers.
            MobEffect invalidSukuna = sukunaEffect();
            if (invalidSukuna != null && player.m_21023_(invalidSukuna)) {
                player.m_21195_(invalidSukuna);
            }
            return;
        }

        int cap = maxFingerCapFor(player);
        int count = currentBodyFingerCount(player);
        // This trimming repeats the one done after eating, so a count above the cap is caught
        // whenever it is seen, such as when a lower level or grade lowers the cap.
        if (count > cap) {
            int extra = count - cap;
            setBodyFingerCount(player, cap);
            Item finger = sukunaFingerItem();
            if (finger != Items.f_41852_ && extra > 0) {
                giveOrDrop(player, new ItemStack(finger, extra));
            }
            count = cap;
        }

        MobEffect sukuna = sukunaEffect();
        // With zero fingers a present effect is clamped to the lowest limits rather than removed.
        if (count > 0 || (sukuna != null && player.m_21023_(sukuna))) {
            clampSukunaEffect(player, Math.max(0, Math.min(count, cap)));
        }
    }

    // Fingers that do not fit in the inventory are dropped at the player's feet.
    private static void giveOrDrop(ServerPlayer player, ItemStack fingers) {
        player.m_150109_().m_36054_(fingers);
        if (!fingers.m_41619_()) {
            player.m_36176_(fingers, false);
        }
    }

    /**
     * Only ids in the jujutsucraft namespace match: the lower-cased path must be exactly
     * "stevenson_screen" or contain "finger_bearer" or "fingerbearer", so a path such as
     * "finger_bearer_boss" matches.
     */
    private static boolean isFingerBearerLike(ResourceLocation id) {
        if (id == null || !"jujutsucraft".equals(id.m_135827_())) {
            return false;
        }
        String path = id.m_135815_().toLowerCase(Locale.ROOT);
        return path.equals("stevenson_screen")
                || path.contains("finger_bearer")
                || path.contains("fingerbearer");
    }

    /**
     * Only shortens or weakens an effect the player already has; it never adds or extends one.
     */
    private static void clampSukunaEffect(ServerPlayer player, int effectiveFingers) {
        MobEffect effect = sukunaEffect();
        if (effect == null) {
            return;
        }

        MobEffectInstance current = player.m_21124_(effect);
        if (current == null) {
            return;
        }

        // Cap duration and amplifier by the number of contained fingers.
        int maxDuration = Math.max(20 * 30, 20 * (30 + effectiveFingers * 3));
        int maxAmp = maxSukunaAmplifier(player, effectiveFingers);

        int newDuration = Math.min(current.m_19557_(), maxDuration);
        int newAmp = Math.min(current.m_19564_(), maxAmp);

        // The instance is replaced only when a limit actually applies.
        if (newDuration != current.m_19557_() || newAmp != current.m_19564_()) {
            player.m_21195_(effect);
            player.m_7292_(new MobEffectInstance(effect, newDuration, newAmp, false, false, true));
        }
    }

    /**
     * The amplifier steps up with fingers: 0–7 allow 0, 8–14 allow 1, and 15 or more allow 2.
     */
    private static int maxSukunaAmplifier(ServerPlayer player, int effectiveFingers) {
        if (effectiveFingers >= 15) return 2;
        if (effectiveFingers >= 8) return 1;
        return 0;
    }

    /**
     * Tier 4 allows 1 finger and tier 0 allows 15; Shrine users add 5, and the result stays within
     * 1..20, e.g. a tier 2 Shrine user gets 6 + 5 = 11.
     */
    private static int maxFingerCapFor(ServerPlayer player) {
        int base;
        switch (gradeTierFor(player)) {
            case 4 -> base = 1;
            case 3 -> base = 3;
            case 2 -> base = 6;
            case 1 -> base = 10;
            default -> base = 15;
        }

        // Shrine/Sukuna users can contain 5 more fingers.
        if (isShrineUser(player)) {
            base += 5;
        }

        return Math.max(1, Math.min(20, base));
    }

    /**
     * Returns 0 for the highest tier down to 4 for the lowest. The level is read with a -1
     * fallback, so a missing capability or field falls through to the RPG grade.
     */
    private static int gradeTierFor(ServerPlayer player) {
        Object vars = getVars(player);
        double level = getDoubleField(vars, "PlayerLevel", -1.0D);

        // The JJK level takes priority over the RPG grade.
        if (level >= 20.0D) return 0; // Special Grade / Vessel
        if (level >= 13.0D) return 1; // Grade 1
        if (level >= 9.0D) return 2;  // Grade 2
        if (level >= 4.0D) return 3;  // Grade 3

        // Fallback to the RPG grade for a low or missing level.
        int g = RPGData.gradeValue(RPGData.grade(player));
        if (g >= 6) return 0;
        if (g >= 5) return 1;
        if (g >= 3) return 2;
        if (g >= 1) return 3;
        return 4;
    }

    /**
     * Three checks run in order, and any one grants access: the kit name, a technique id, then a
     * text search.
     */
    private static boolean isYujiUser(ServerPlayer player) {
        if (player == null) {
            return false;
        }

        // The selected RPG kit is checked first.
        String kit = RPGData.selectedKit(player);
        if (kit != null) {
            String lower = kit.toLowerCase(Locale.ROOT);
            if (lower.contains("divergent") || lower.contains("yuji") || lower.contains("itadori")) {
                return true;
            }
        }

        // Divergent Fist technique ids.
        Object vars = getVars(player);
        double ct1 = getDoubleField(vars, "PlayerCurseTechnique", 0.0D);
        double ct2 = getDoubleField(vars, "PlayerCurseTechnique2", 0.0D);
        // Technique values are rounded before the comparison, so 21.0 or 2100.0 in either slot
        // matches.
        if (Math.round(ct1) == 21L || Math.round(ct2) == 21L || Math.round(ct1) == 2100L || Math.round(ct2) == 2100L) {
            return true;
        }

        // Fallback: look for Yuji names in the variables' text.
        String text = String.valueOf(vars).toLowerCase(Locale.ROOT);
        return text.contains("itadori") || text.contains("yuji") || text.contains("divergent");
    }

    /**
     * Same kit test, using "shrine" or "sukuna"; otherwise a rounded technique id of 1 in either
     * slot qualifies.
     */
    private static boolean isShrineUser(ServerPlayer player) {
        String kit = RPGData.selectedKit(player);
        if (kit != null) {
            String lower = kit.toLowerCase(Locale.ROOT);
            if (lower.contains("shrine") || lower.contains("sukuna")) {
                return true;
            }
        }

        Object vars = getVars(player);
        double ct1 = getDoubleField(vars, "PlayerCurseTechnique", 0.0D);
        double ct2 = getDoubleField(vars, "PlayerCurseTechnique2", 0.0D);
        return Math.round(ct1) == 1L || Math.round(ct2) == 1L;
    }

    /**
     * Limits what eating adds to CE max and current CE, using the values saved at right-click.
     */
    private static void clampFingerCeReward(ServerPlayer player, int currentFingerCount) {
        Object vars = getVars(player);
        if (vars == null) {
            return;
        }

        CompoundTag data = player.getPersistentData();
        // Without saved values, exactly one new finger is assumed.
        int prevFingers = data.m_128441_("jjces_pre_sukuna_fingers")
                ? data.m_128451_("jjces_pre_sukuna_fingers")
                : Math.max(0, currentFingerCount - 1);
        // e.g. 3 before and 4 now gives 1; an equal or lower count changes nothing.
        int newFingers = Math.max(0, currentFingerCount - prevFingers);
        if (newFingers <= 0) {
            return;
        }

        double preMax = data.m_128441_("jjces_pre_sukuna_ce_max")
                ? data.m_128459_("jjces_pre_sukuna_ce_max")
                : getDoubleField(vars, "PlayerCursePowerMAX", 0.0D);
        double preCe = data.m_128441_("jjces_pre_sukuna_ce")
                ? data.m_128459_("jjces_pre_sukuna_ce")
                : getDoubleField(vars, "PlayerCursePower", 0.0D);

        // Each finger may add at most +25 CE-max and only that amount is refilled.
        double maxGain = 25.0D * newFingers;
        double maxAllowed = preMax + maxGain;
        double fillAllowed = preCe + maxGain;
        double cap = Math.min(maxAllowed, fillAllowed);

        // The current values fall back to the saved ones, so a missing field counts as unchanged.
        double currentMax = getDoubleField(vars, "PlayerCursePowerMAX", preMax);
        double currentCe = getDoubleField(vars, "PlayerCursePower", preCe);

        if (currentMax > maxAllowed) {
            setDoubleField(vars, "PlayerCursePowerMAX", maxAllowed);
        }
        if (currentCe > cap || currentCe > maxAllowed) {
            setDoubleField(vars, "PlayerCursePower", Math.min(currentCe, cap));
        }

        // The sync runs even when no field was changed.
        syncJjcVars(vars, player);
    }

    /**
     * The body holds fingers as a single stack in "BodyItem"; a stack of any other item counts as
     * 0.
     */
    private static int currentBodyFingerCount(ServerPlayer player) {
        Object vars = getVars(player);
        ItemStack body = getItemStackField(vars, "BodyItem");
        return isSukunaFinger(body) ? Math.max(0, body.m_41613_()) : 0;
    }

    private static void setBodyFingerCount(ServerPlayer player, int count) {
        Object vars = getVars(player);
        if (vars == null) {
            return;
        }

        if (count <= 0) {
            setItemStackField(vars, "BodyItem", ItemStack.f_41583_);
        } else {
            // The stack size stays within 1..20, the largest cap maxFingerCapFor can return.
            setItemStackField(vars, "BodyItem", new ItemStack(sukunaFingerItem(), Math.max(1, Math.min(20, count))));
        }

        syncJjcVars(vars, player);
    }

    private static boolean isSukunaFinger(ItemStack stack) {
        return stack != null && !stack.m_41619_() && isSukunaFinger(stack.m_41720_());
    }

    private static boolean isSukunaFinger(Item item) {
        if (item == null || item == Items.f_41852_) {
            return false;
        }
        // Fingers are matched by registry id, not by item identity.
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);
        return SUKUNA_FINGER_ID.equals(id);
    }

    private static Item sukunaFingerItem() {
        Item item = BuiltInRegistries.f_257033_.m_7745_(SUKUNA_FINGER_ID);
        // Callers compare against this fallback to detect that no finger item is registered.
        return item == null ? Items.f_41852_ : item;
    }

    private static MobEffect sukunaEffect() {
        // Callers handle a null result.
        return BuiltInRegistries.f_256974_.m_7745_(SUKUNA_EFFECT_ID);
    }

    /**
     * The capability is looked up by reflection on every call. Any failure, such as a missing
     * class or field, yields null, and each helper below treats null as no data and uses its own
     * fallback.
     */
    private static Object getVars(ServerPlayer player) {
        try {
            Class<?> varsClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            Object capability = varsClass.getField("PLAYER_VARIABLES_CAPABILITY").get(null);

            @SuppressWarnings("unchecked")
            Capability<Object> cap = (Capability<Object>) capability;

            return player.getCapability(cap).orElse(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static double getDoubleField(Object object, String field, double fallback) {
        if (object == null) {
            return fallback;
        }
        try {
            // getField finds only public fields, including inherited ones; a value that is not a
            // Number also returns the fallback.
            Object value = object.getClass().getField(field).get(object);
            return value instanceof Number n ? n.doubleValue() : fallback;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static void setDoubleField(Object object, String field, double value) {
        if (object == null) {
            return;
        }
        try {
            // setDouble throws for a field that cannot take a double, and that failure is ignored
            // as well.
            object.getClass().getField(field).setDouble(object, value);
        } catch (Throwable ignored) {
            // Ignore if the field is absent.
        }
    }

    private static ItemStack getItemStackField(Object object, String field) {
        if (object == null) {
            return ItemStack.f_41583_;
        }
        try {
            Object value = object.getClass().getField(field).get(object);
            return value instanceof ItemStack stack ? stack : ItemStack.f_41583_;
        } catch (Throwable ignored) {
            return ItemStack.f_41583_;
        }
    }

    private static void setItemStackField(Object object, String field, ItemStack value) {
        if (object == null) {
            return;
        }
        try {
            Field target = object.getClass().getField(field);
            // A null value is stored as the empty stack.
            target.set(object, value == null ? ItemStack.f_41583_ : value.m_41777_());
        } catch (Throwable ignored) {
            // Ignore if the field is absent.
        }
    }

    private static void syncJjcVars(Object vars, ServerPlayer player) {
        if (vars == null || player == null) {
            return;
        }
        try {
            // The method is looked up as a public method taking an Entity; the field writes above
            // are passed on only through this call.
            vars.getClass().getMethod("syncPlayerVariables", Entity.class).invoke(vars, player);
        } catch (Throwable ignored) {
            // Ignore if the sync method is missing.
        }
    }
}
