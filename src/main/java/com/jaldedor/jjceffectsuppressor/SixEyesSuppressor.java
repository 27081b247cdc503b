/*
 * Keeps JujutsuCraft effects, items and saved values whose ids or names match isSixEyesKey away
 * from server players. Matching effects are denied when applied. Login, respawn and cloning open a
 * cleanup window of at least 100 ticks, counted in the player's persistent data, and scrub runs
 * every tick inside that window and every 40th tick outside it. scrub resets the other mod's
 * player variables by reflection, then cleans the persistent NBT, inventory and equipment, and
 * active effects.
 */
package com.jaldedor.jjceffectsuppressor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Blocks Rikugan / Six Eyes at the effect layer and scrubs any existing/given effect, capability value,
 * item stack, and saved NBT references if the mod tries to store them anyway.
 */
public final class SixEyesSuppressor {
    /**
     * The normalized form of this key matches none of the isSixEyesKey patterns, so
     * scrubPersistentNbt does not delete the counter while it walks the same persistent data.
     */
    private static final String CLEANUP_TICKS_KEY = "jjces_ocular_cleanup_ticks";

    private SixEyesSuppressor() {
    }

    /**
     * Runs first among listeners and denies a matching effect outright; an instance without an
     * effect object is left to other handlers.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        MobEffectInstance effect = event.getEffectInstance();
        if (effect == null || effect.m_19544_() == null) {
            return;
        }
        if (!isSixEyesEffect(effect.m_19544_())) {
            return;
        }
        event.setResult(Event.Result.DENY);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            schedule(player);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            schedule(player);
        }
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            schedule(player);
        }
    }

    /**
     * Handles only the END phase for server players, and LOWEST priority puts it after other
     * listeners of this event. Example: after schedule stores 100, each of the next 100 ticks
     * decrements and scrubs. Once the counter is 0, scrub runs only when f_19797_ is a multiple of
     * 40.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        int ticks = player.getPersistentData().m_128451_(CLEANUP_TICKS_KEY);
        if (ticks <= 0) {
            if (player.f_19797_ % 40 != 0) {
                return;
            }
        } else {
            player.getPersistentData().m_128405_(CLEANUP_TICKS_KEY, ticks - 1);
        }
        scrub(player);
    }

    /**
     * Keeps the larger of the stored counter and 100, so a later call, such as a clone following a
     * respawn, never shortens an open window. It also scrubs at once instead of waiting for the
     * next tick.
     */
    public static void schedule(ServerPlayer player) {
        if (player == null) {
            return;
        }
        player.getPersistentData().m_128405_(CLEANUP_TICKS_KEY,
                Math.max(player.getPersistentData().m_128451_(CLEANUP_TICKS_KEY), 100));
        scrub(player);
    }

    /**
     * Returns early for a null player or a client-side level. Variables are synced back only when
     * a non-default value was reset, and the inventory is marked changed only when a stack was
     * cleared.
     */
    public static void scrub(ServerPlayer player) {
        if (player == null || player.m_9236_().f_46443_) {
            return;
        }

        boolean changedVars = scrubJjcVariables(player);
        scrubPersistentNbt(player.getPersistentData());
        boolean changedInventory = scrubInventory(player);
        scrubEffects(player);

        if (changedVars) {
            syncJjcVars(player);
        }
        if (changedInventory) {
            player.m_150109_().m_6596_();
        }
    }

    /**
     * Matching effects are gathered first and removed afterwards, so the active-effect collection
     * is not changed while it is being iterated.
     */
    private static boolean scrubEffects(ServerPlayer player) {
        boolean changed = false;
        List<MobEffect> effectsToRemove = new ArrayList<>();
        for (MobEffectInstance effect : player.m_21220_()) {
            if (effect != null && isSixEyesEffect(effect.m_19544_())) {
                effectsToRemove.add(effect.m_19544_());
            }
        }
        for (MobEffect effect : effectsToRemove) {
            player.m_21195_(effect);
            changed = true;
        }
        return changed;
    }

    private static boolean scrubInventory(ServerPlayer player) {
        boolean changed = false;

        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (isSixEyesItem(stack)) {
                player.m_150109_().m_6836_(i, ItemStack.f_41583_);
                changed = true;
            }
        }

        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = player.m_6844_(slot);
            if (isSixEyesItem(stack)) {
                player.m_8061_(slot, ItemStack.f_41583_);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Walks the public fields of the capability object, including inherited ones. Each field whose
     * name matches is reset to false, zero, an empty string or the empty stack, and fields of
     * other types are left alone. changed becomes true only when the old value was not already
     * that default, and that flag decides the sync in scrub.
     */
    private static boolean scrubJjcVariables(ServerPlayer player) {
        Object vars = getVars(player);
        if (vars == null) {
            return false;
        }

        boolean changed = false;
        Field[] fields = vars.getClass().getFields();
        for (Field field : fields) {
            if (field == null || !isSixEyesKey(field.getName())) {
                continue;
            }
            // A failure on one field is swallowed, so the remaining fields are still processed.
            try {
                Class<?> type = field.getType();
                Object before = field.get(vars);
                if (type == boolean.class || type == Boolean.class) {
                    if (before instanceof Boolean b && b) changed = true;
                    field.set(vars, false);
                } else if (type == byte.class || type == Byte.class) {
                    if (before instanceof Number n && n.byteValue() != 0) changed = true;
                    field.set(vars, (byte) 0);
                } else if (type == short.class || type == Short.class) {
                    if (before instanceof Number n && n.shortValue() != 0) changed = true;
                    field.set(vars, (short) 0);
                } else if (type == int.class || type == Integer.class) {
                    if (before instanceof Number n && n.intValue() != 0) changed = true;
                    field.set(vars, 0);
                } else if (type == long.class || type == Long.class) {
                    if (before instanceof Number n && n.longValue() != 0L) changed = true;
                    field.set(vars, 0L);
                } else if (type == float.class || type == Float.class) {
                    if (before instanceof Number n && n.floatValue() != 0F) changed = true;
                    field.set(vars, 0F);
                } else if (type == double.class || type == Double.class) {
                    if (before instanceof Number n && n.doubleValue() != 0D) changed = true;
                    field.set(vars, 0D);
                } else if (type == String.class) {
                    // A null or blank old string does not count as a change, though it is still
                    // overwritten with an empty one.
                    if (before != null && !String.valueOf(before).isBlank()) changed = true;
                    field.set(vars, "");
                } else if (ItemStack.class.isAssignableFrom(type)) {
                    if (before instanceof ItemStack stack && !stack.m_41619_()) changed = true;
                    field.set(vars, ItemStack.f_41583_);
                }
            } catch (Throwable ignored) {
            }
        }
        return changed;
    }

    /**
     * Recurses into nested compounds and into compound entries of lists. A key whose name matches
     * is removed together with the whole subtree under it. Returns whether anything was removed at
     * any depth; a null or empty tag returns false at once.
     */
    private static boolean scrubPersistentNbt(CompoundTag root) {
        if (root == null || root.m_128456_()) {
            return false;
        }
        boolean changed = false;
        // Key names are copied first because keys are removed from root inside the loop.
        List<String> keys = new ArrayList<>(root.m_128431_());
        for (String key : keys) {
            Tag child = root.m_128423_(key);
            if (isSixEyesKey(key)) {
                root.m_128473_(key);
                changed = true;
                continue;
            }
            if (child instanceof CompoundTag compound) {
                if (scrubPersistentNbt(compound)) {
                    changed = true;
                }
            } else if (child instanceof ListTag list) {
                // Only compound entries of a list are searched for nested keys.
                for (int i = 0; i < list.size(); i++) {
                    Tag entry = list.get(i);
                    if (entry instanceof CompoundTag compoundEntry && scrubPersistentNbt(compoundEntry)) {
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Only effects registered in the jujutsucraft namespace can match; the check then tries the
     * registry path and the string from m_19481_.
     */
    private static boolean isSixEyesEffect(MobEffect effect) {
        ResourceLocation id = BuiltInRegistries.f_256974_.m_7981_(effect);
        if (id == null || !"jujutsucraft".equals(id.m_135827_())) {
            return false;
        }
        return isSixEyesKey(id.m_135815_()) || isSixEyesKey(effect.m_19481_());
    }

    /**
     * Also limited to jujutsucraft item ids. A stack matches by its id path or by the text of its
     * name component, so a renamed item from that namespace can match too.
     */
    private static boolean isSixEyesItem(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        if (id == null || !"jujutsucraft".equals(id.m_135827_())) {
            return false;
        }
        String path = id.m_135815_();
        String name = stack.m_41786_() == null ? "" : stack.m_41786_().getString();
        return isSixEyesKey(path) || isSixEyesKey(name);
    }

    /**
     * Lower-cases the input and strips underscores, hyphens, dots and spaces before matching.
     * Example: "Six_Eyes" becomes "sixeyes", and "eye of six" becomes "eyeofsix", which matches
     * through the six-and-eye rule.
     */
    private static boolean isSixEyesKey(String raw) {
        if (raw == null) {
            return false;
        }
        String key = raw.toLowerCase(Locale.ROOT)
                .replace("_", "")
                .replace("-", "")
                .replace(".", "")
                .replace(" ", "");
        return key.contains("rikugan")
                || key.contains("sixeyes")
                || key.contains("6eyes")
                || (key.contains("six") && key.contains("eye"));
    }

    /**
     * Looks up the other mod's variables class and its static capability field by name. If either
     * is missing, or the player lacks the capability, null comes back and the variable steps do
     * nothing.
     */
    private static Object getVars(ServerPlayer player) {
        try {
            Class<?> providerClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            Object cap = providerClass.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
            return player.getCapability((Capability) cap).orElse(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Calls syncPlayerVariables(Entity) on the variables object reflectively; any failure is
     * ignored and the server-side reset stays in place.
     */
    private static void syncJjcVars(ServerPlayer player) {
        Object vars = getVars(player);
        if (vars == null) {
            return;
        }
        try {
            vars.getClass().getMethod("syncPlayerVariables", Entity.class).invoke(vars, player);
        } catch (Throwable ignored) {
        }
    }
}
