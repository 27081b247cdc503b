package com.jaldedor.jjceffectsuppressor.rpg;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import net.minecraft.advancements.Advancement;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.common.capabilities.Capability;

/**
 * Handles reading and setting the player's physical technique selection,
 * checking whether a player matches certain technique or gifted types, and
 * reading and writing the reflected variables of the game's player data.
 */
public final class RPGController
{
    private static int physicalSlotFromNameOrCode(String name, int code)
    {
        String lowered = name == null ? "" : name.toLowerCase(Locale.ROOT);
        if (lowered.contains("barrage")) return 3;
        if (lowered.contains("knockback") || lowered.contains("knock back")) return 2;
        if (lowered.contains("attack")) return 1;
        if (code >= 4201 && code <= 4203) return code - 4200;
        if (code >= 0 && code <= 2) return code + 1;
        if (code >= 1 && code <= 3) return code;
        return -1;
    }

    private static int nativePhysicalSlotFromState(ServerPlayer player, Object vars)
    {
        // Native physical CTs:
        // Attack = 0, Knockback Attack = 1, Barrage Attack = 2.
        // Selections may also be stored as 1..3 or as 4201..4203.
        int nativeCode = (int) Math.round(getDouble(vars, "PlayerSelectCurseTechnique", Double.NaN));
        String name = getString(vars, "PlayerSelectCurseTechniqueName", "").toLowerCase(Locale.ROOT);

        if (nativeCode >= 0 && nativeCode <= 2) return nativeCode;
        if (nativeCode >= 4201 && nativeCode <= 4203) return nativeCode - 4201;
        if (nativeCode >= 1 && nativeCode <= 3) return nativeCode - 1;

        if (name.contains("barrage")) return 2;
        if (name.contains("knockback") || name.contains("knock back")) return 1;
        if (name.contains("attack")) return 0;

        int rememberedNative = player.getPersistentData().m_128451_("jjces_last_physical_native_slot");
        if (rememberedNative >= 0 && rememberedNative <= 2) return rememberedNative;

        int rememberedLogical = player.getPersistentData().m_128451_("jjces_last_physical_slot");
        if (rememberedLogical >= 1 && rememberedLogical <= 3) return rememberedLogical - 1;

        return 0;
    }

    private static int coreSlotFromMoveKey(String moveKey)
    {
        if (moveKey == null || moveKey.isBlank()) return 1;

        int colon = moveKey.indexOf(':');

        try
        {
            if (colon >= 0 && colon + 1 < moveKey.length())
                return Math.max(1, Math.min(3, Integer.parseInt(moveKey.substring(colon + 1))));

            int code = Integer.parseInt(moveKey);

            if (code >= 4201 && code <= 4203) return code - 4200;
            if (code >= 0 && code <= 2) return code + 1;
            if (code >= 1 && code <= 3) return code;

            return 1;
        }
        catch (NumberFormatException ignored)
        {
            return 1;
        }
    }

    public static boolean skipDisallowedPhysicalSelectionAfterNativeChange(ServerPlayer player)
    {
        if (player == null || player.m_9236_().f_46443_) return false;
        if (player.getPersistentData().m_128471_("jjces_skipping_disallowed_physical")) return false;
        if (player.getPersistentData().m_128451_("jjces_rpg_quickcast_ticks") > 0) return false;
        if (!player.getPersistentData().m_128461_("jjces_rpg_forced_move_key").isBlank()) return false;

        Object vars = getVars(player);
        if (vars == null) return false;

        if (!isNativePhysicalSelection(vars)) return false;

        int physicalNow = physicalSlotFromNameOrCode(
                getString(vars, "PlayerSelectCurseTechniqueName", ""),
                (int) Math.round(getDouble(vars, "PlayerSelectCurseTechnique", 0.0)));

        if (physicalNow == 2)
        {
            rememberNativePhysicalSelection(player, vars);
            return false;
        }

        if (physicalNow != 1 && physicalNow != 3) return false;

        boolean changed = false;

        player.getPersistentData().m_128379_("jjces_skipping_disallowed_physical", true);
        try
        {
            // Cycle through the native key-change procedure until the selection
            // leaves physical mode or lands on the knockback attack.
            for (int i = 0; i < 8; i++)
            {
                invokeNativeKeyChange(player);
                changed = true;

                vars = getVars(player);
                if (vars == null) break;

                if (!isNativePhysicalSelection(vars)) return true;

                physicalNow = physicalSlotFromNameOrCode(
                        getString(vars, "PlayerSelectCurseTechniqueName", ""),
                        (int) Math.round(getDouble(vars, "PlayerSelectCurseTechnique", 0.0)));
                if (physicalNow == 2)
                {
                    rememberNativePhysicalSelection(player, vars);
                    return true;
                }
            }

            // Fallback: if native switching does not leave physical mode,
            // set the native physical CT directly.
            vars = getVars(player);
            if (vars != null && isNativePhysicalSelection(vars))
            {
                applyNativePhysicalMove(player, vars, 1);
                return true;
            }

            return changed;
        }
        finally
        {
            player.getPersistentData().m_128473_("jjces_skipping_disallowed_physical");
        }
    }

    private static void invokeNativeKeyChange(ServerPlayer player)
    {
        if (player == null) return;

        try
        {
            Class<?> cls = Class.forName("net.mcreator.jujutsucraft.procedures.KeyChangeTechniqueOnKeyPressedProcedure");
            Method execute = cls.getMethod("execute", LevelAccessor.class, double.class, double.class, double.class, Entity.class);
            execute.invoke(null, player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
        }
        catch (Throwable ignored)
        {
        }
    }

    public static boolean enforceKnockbackOnlyPhysicalSelection(ServerPlayer player)
    {
        return false;
    }

    private static boolean isNativePhysicalSelection(Object vars)
    {
        if (vars == null) return false;

        if (getBoolean(vars, "PhysicalAttack", false)) return true;

        String name = getString(vars, "PlayerSelectCurseTechniqueName", "")
                .toLowerCase(Locale.ROOT)
                .trim();

        return name.equals("attack")
                || name.equals("knockback attack")
                || name.equals("knock back attack")
                || name.equals("barrage attack");
    }

    public static void setSelectedMoveSlot(ServerPlayer player, int slot)
    {
    }

    private static void applyNativePhysicalMove(ServerPlayer player, Object vars, int nativeSlot)
    {
        int safeNativeSlot = Math.floorMod(nativeSlot, 3);

        // Keep the current technique base as CT and clear the second technique.
        double selectedCt = currentTechniqueBase(player) / 100.0;
        if (selectedCt > 0.0) setNumber(vars, "PlayerCurseTechnique", selectedCt);
        setNumber(vars, "PlayerCurseTechnique2", 0.0);
        setBoolean(vars, "SecondTechnique", false);

        String moveName = physicalMoveNameFromNativeSlot(safeNativeSlot);

        // Prefer the native technique decider. Fall back to variable writes if the
        // procedure can't be called.
        boolean usedDecider = invokeTechniqueDecide(player, false, true, 0.0, selectedCt, safeNativeSlot, moveName);
        if (!usedDecider)
        {
            setBoolean(vars, "PhysicalAttack", true);
            setBoolean(vars, "PassiveTechnique", false);
            setBoolean(vars, "noChangeTechnique", false);
            setNumber(vars, "PlayerSelectCurseTechnique", safeNativeSlot);
            setString(vars, "PlayerSelectCurseTechniqueName", moveName);
            setNumber(vars, "PlayerSelectCurseTechniqueCost", 0.0);
            setNumber(vars, "PlayerSelectCurseTechniqueCostOrgin", 0.0);
            setString(vars, "OverlayCursePower", "Curse Power");
            setString(vars, "OverlayCost", "Cost");
            syncJjcVars(vars, player);
        }

        player.getPersistentData().m_128405_("jjces_last_physical_native_slot", safeNativeSlot);
        player.getPersistentData().m_128405_("jjces_last_physical_slot", safeNativeSlot + 1);
        player.getPersistentData().m_128347_("skill", selectedCt * 100.0 + safeNativeSlot);
    }

    private static boolean invokeTechniqueDecide(ServerPlayer player, boolean passive, boolean physical, double cePoolChange, double ctPoolChange, double index, String name)
    {
        try
        {
            Class<?> cls = Class.forName("net.mcreator.jujutsucraft.procedures.TechniqueDecideProcedure");
            Method execute = cls.getMethod("execute", Entity.class, boolean.class, boolean.class, double.class, double.class, double.class, String.class);
            execute.invoke(null, player, passive, physical, cePoolChange, ctPoolChange, index, name == null ? "" : name);
            return true;
        }
        catch (Throwable ignored)
        {
            return false;
        }
    }

    private static String physicalMoveNameFromNativeSlot(int nativeSlot)
    {
        return switch (Math.floorMod(nativeSlot, 3))
        {
            case 1 -> Component.m_237115_("jujutsu.technique.attack2").getString();
            case 2 -> Component.m_237115_("jujutsu.technique.attack3").getString();
            default -> Component.m_237115_("jujutsu.technique.attack1").getString();
        };
    }

    public static String estimatedRole(String name)
    {
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);

        if (n.contains("domain")) return "Domain / win condition";
        if (n.contains("maximum") || n.contains("purple") || n.contains("furnace") || n.contains("piercing blood") || n.contains("uzumaki") || n.contains("granite blast")) return "Ultimate / cash-out";
        if (n.contains("barrage") || n.contains("cleave") || n.contains("slicing") || n.contains("body repel")) return "Combo extender / pressure";
        if (n.contains("dismantle") || n.contains("mini") || n.contains("gun") || n.contains("water")) return "Poke / ranged pressure";
        if (n.contains("blue") || n.contains("boogie") || n.contains("idle") || n.contains("speech")) return "Control / setup";
        if (n.contains("knockback") || n.contains("red")) return "Finisher / space reset";

        return "Shared / generic combat move";
    }

    public static void applyCeReserveBonus(ServerPlayer player, double bonus)
    {
        if (player == null) return;

        player.getPersistentData().m_128347_("jjces_cc_ce_reserve_bonus", Math.max(0.0, bonus));

        Object vars = getVars(player);
        if (vars == null) return;

        maintainJjcCursedEnergyCapacity(player, vars);
        syncJjcVars(vars, player);
    }

    public static void applyRctEfficiencyBonus(ServerPlayer player, int levels)
    {
        if (player == null) return;

        player.getPersistentData().m_128405_("jjces_cc_rct_efficiency", Math.max(0, levels));
    }

    public static double ccCeReserveBonus(ServerPlayer player)
    {
        return player == null ? 0.0 : Math.max(0.0, player.getPersistentData().m_128459_("jjces_cc_ce_reserve_bonus"));
    }

    public static boolean isTenShadowsPlayer(ServerPlayer player)
    {
        if (player == null) return false;

        return "ten_shadows".equals(RPGData.selectedKit(player));
    }

    public static boolean playerHasShikigami(ServerPlayer player)
    {
        return JakesTeams.playerHasShikigami(player);
    }

    public static Double jjcProfessionOrNull(ServerPlayer player)
    {
        Object vars = getVars(player);
        if (vars == null) return null;

        return getDouble(vars, "PlayerProfession", 0.0);
    }

    public static boolean isYukiTechnique(ServerPlayer player)
    {
        if (player == null) return false;

        int base = currentTechniqueBase(player);
        if (base == 900) return true;

        String selected = selectedMoveName(player).toLowerCase(Locale.ROOT);
        String vars = allJjcVariableText(player);

        return selected.contains("garuda")
                || selected.contains("star rage")
                || selected.contains("tsukumo")
                || selected.contains("yuki")
                || vars.contains("garuda")
                || vars.contains("star rage")
                || vars.contains("tsukumo")
                || vars.contains("yuki");
    }

    public static boolean keepsFullPhysicalMeleeKit(ServerPlayer player)
    {
        return isYukiTechnique(player) || isHeavenlyRestrictionUser(player);
    }

    public static boolean isHeavenlyRestrictionUser(ServerPlayer player)
    {
        if (player == null) return false;

        Object vars = getVars(player);
        double ct1 = getDouble(vars, "PlayerCurseTechnique", 0.0);
        double ct2 = getDouble(vars, "PlayerCurseTechnique2", 0.0);
        double skill = player.getPersistentData().m_128459_("skill");

        String selected = selectedMoveName(player).toLowerCase(Locale.ROOT);
        String vText = allJjcVariableText(player).toLowerCase(Locale.ROOT);

        if (ct1 < 0.0 || ct2 < 0.0 || skill < 0.0) return true;

        if (selected.contains("physical gifted") || selected.contains("physically gifted") || selected.contains("heavenly restriction")) return true;

        if (vText.contains("physical gifted") || vText.contains("physically gifted") || vText.contains("heavenly restriction") || vText.contains("toji") || vText.contains("maki")) return true;

        return hasJjcEffect(player, "jujutsucraft:physical_gifted_effect")
                || hasJjcEffect(player, "jujutsucraft:physical_gifted")
                || hasAdvancement(player, "jujutsucraft:completely_physically_gifted");
    }

    public static boolean isCompletelyPhysicallyGifted(ServerPlayer player)
    {
        if (player == null) return false;

        if (hasAdvancement(player, "jujutsucraft:completely_physically_gifted")) return true;

        MobEffect physicallyGifted = BuiltInRegistries.f_256974_
                .m_6612_(new ResourceLocation("jujutsucraft", "physical_gifted_effect"))
                .orElse(null);

        if (physicallyGifted == null)
        {
            physicallyGifted = BuiltInRegistries.f_256974_
                    .m_6612_(new ResourceLocation("jujutsucraft", "physical_gifted"))
                    .orElse(null);
        }

        if (physicallyGifted != null)
        {
            MobEffectInstance instance = player.m_21124_(physicallyGifted);
            return instance != null && instance.m_19564_() >= 3;
        }

        return false;
    }

    private static boolean hasJjcEffect(ServerPlayer player, String effectId)
    {
        try
        {
            ResourceLocation id = new ResourceLocation(effectId);
            MobEffect effect = BuiltInRegistries.f_256974_.m_6612_(id).orElse(null);
            return effect != null && player.m_21023_(effect);
        }
        catch (Throwable ignored)
        {
            return false;
        }
    }

    private static boolean hasAdvancement(ServerPlayer player, String advancementId)
    {
        try
        {
            Advancement advancement =
                    player.f_8924_.m_129889_().m_136041_(new ResourceLocation(advancementId));

            return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_();
        }
        catch (Throwable ignored)
        {
            return false;
        }
    }


    // ---------------------------------------------------------------------
    //  Reflection helpers for JJC variables
    // ---------------------------------------------------------------------

    private static Object getVars(ServerPlayer player)
    {
        try
        {
            Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables$PlayerVariables");

            return player.getCapability(
                    (Capability<Object>) Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables")
                            .getField("PLAYER_VARIABLES_CAPABILITY")
                            .get(null)
            ).orElse(null);
        }
        catch (Throwable ignored)
        {
            return null;
        }
    }

    private static String allJjcVariableText(ServerPlayer player)
    {
        Object vars = getVars(player);
        if (vars == null) return "";

        StringBuilder out = new StringBuilder();

        for (Field field : vars.getClass().getFields())
        {
            try
            {
                Object v = field.get(vars);
                if (v != null) out.append(' ').append(field.getName()).append('=').append(String.valueOf(v));
            }
            catch (Throwable ignored) {}
        }

        return out.toString().toLowerCase(Locale.ROOT);
    }

    private static double getDouble(Object obj, String field, double fallback)
    {
        if (obj == null) return fallback;

        try
        {
            Object value = obj.getClass().getField(field).get(obj);
            return value instanceof Number number ? number.doubleValue() : fallback;
        }
        catch (Throwable ignored)
        {
            return fallback;
        }
    }

    private static boolean getBoolean(Object obj, String field, boolean fallback)
    {
        if (obj == null) return fallback;

        try
        {
            Object value = obj.getClass().getField(field).get(obj);

            if (value instanceof Boolean bool) return bool;
            if (value instanceof Number number) return number.doubleValue() != 0.0;

            return fallback;
        }
        catch (Throwable ignored)
        {
            return fallback;
        }
    }

    private static String getString(Object obj, String field, String fallback)
    {
        if (obj == null) return fallback;

        try
        {
            Object v = obj.getClass().getField(field).get(obj);
            return v == null ? fallback : String.valueOf(v);
        }
        catch (Throwable ignored)
        {
            return fallback;
        }
    }

    private static void setNumber(Object obj, String fieldName, double value)
    {
        if (obj == null) return;

        try
        {
            Field field = obj.getClass().getField(fieldName);
            Class<?> type = field.getType();

            if (type == double.class || type == Double.class) field.set(obj, value);
            else if (type == float.class || type == Float.class) field.set(obj, (float) value);
            else if (type == int.class || type == Integer.class) field.set(obj, (int) Math.round(value));
            else if (type == long.class || type == Long.class) field.set(obj, Math.round(value));
            else if (type == short.class || type == Short.class) field.set(obj, (short) Math.round(value));
            else if (type == byte.class || type == Byte.class) field.set(obj, (byte) Math.round(value));
        }
        catch (Throwable ignored) {}
    }

    private static void setBoolean(Object obj, String fieldName, boolean value)
    {
        if (obj == null) return;

        try
        {
            Field field = obj.getClass().getField(fieldName);
            Class<?> type = field.getType();

            if (type == boolean.class || type == Boolean.class) field.set(obj, value);
            else if (type == int.class || type == Integer.class) field.set(obj, value ? 1 : 0);
            else if (type == double.class || type == Double.class) field.set(obj, value ? 1.0 : 0.0);
            else if (type == float.class || type == Float.class) field.set(obj, value ? 1.0F : 0.0F);
            else if (type == byte.class || type == Byte.class) field.set(obj, (byte) (value ? 1 : 0));
        }
        catch (Throwable ignored) {}
    }

    private static void setString(Object obj, String fieldName, String value)
    {
        if (obj == null) return;

        try
        {
            obj.getClass().getField(fieldName).set(obj, value == null ? "" : value);
        }
        catch (Throwable ignored) {}
    }

    private static void syncJjcVars(Object vars, ServerPlayer player)
    {
        if (vars == null || player == null) return;

        try
        {
            vars.getClass().getMethod("syncPlayerVariables", Entity.class).invoke(vars, player);
        }
        catch (Throwable ignored) {}
    }

    private static boolean isPhysicallyGiftedOrbItem(String itemId, String itemName)
    {
        String path = itemId == null ? "" : itemId;
        String name = itemName == null ? "" : itemName;

        boolean byId = path.contains("physically_gifted")
                || path.contains("physical_gifted")
                || path.contains("physicallygifted")
                || path.contains("physicalgifted")
                || path.contains("orb") && path.contains("gifted");

        boolean byDisplay = name.contains("physically gifted")
                || name.contains("physical gifted")
                || name.contains("orb") && name.contains("gifted");

        return byId || byDisplay;
    }

}
