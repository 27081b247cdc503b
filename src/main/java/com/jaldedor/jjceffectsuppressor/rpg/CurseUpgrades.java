/*
 * Lets a player put CC into levels of ten stats, each level holding CC_PER_LEVEL of the balance
 * rather than spending it. Levels live in a compound keyed by stat name in the player's persisted
 * data, and a separate order list records each purchase so decayToFit can remove the most recently
 * bought levels first when the balance drops below what the levels hold. buy, refundOne and
 * decayToFit end in applyAll, which hands the current levels to CombatController and
 * RPGController; the multiplier methods read levels directly.
 */
package com.jaldedor.jjceffectsuppressor.rpg;

import com.jaldedor.jjceffectsuppressor.CombatController;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class CurseUpgrades {

    public static final int CC_PER_LEVEL = 10;

    private static final String LEVELS_TAG = "jjces_cc_upgrades";

    private static final String ORDER_TAG = "jjces_cc_order";

    public enum Stat {
        STRENGTH,
        WEAPON_HANDLING,
        CE_RESERVE,
        SPEED,
        DEFENSE,
        VITALITY,
        RCT_EFFICIENCY,
        CT_PROFICIENCY,
        SHIKIGAMI_PROFICIENCY,
        FORTUNE
    }

    private CurseUpgrades() {}

    /**
     * A missing stat key reads as 0 and negative stored values are clamped to 0.
     */
    public static int level(ServerPlayer player, Stat stat) {
        if (player == null) {
            return 0;
        }
        CompoundTag levels = CurseCirculation.persisted(player).m_128469_(LEVELS_TAG);
        return Math.max(0, levels.m_128451_(stat.name()));
    }

    /**
     * Sums every key in the compound, including names that no longer match a Stat value.
     */
    public static int totalLevels(ServerPlayer player) {
        if (player == null) {
            return 0;
        }
        CompoundTag levels = CurseCirculation.persisted(player).m_128469_(LEVELS_TAG);
        int sum = 0;
        for (String key : levels.m_128431_()) {
            sum += Math.max(0, levels.m_128451_(key));
        }
        return sum;
    }

    /**
     * For example 7 levels hold 70 CC.
     */
    public static double heldCc(ServerPlayer player) {
        return totalLevels(player) * (double) CC_PER_LEVEL;
    }

    private static void setLevel(ServerPlayer player, Stat stat, int newLevel) {
        CompoundTag levels = CurseCirculation.persisted(player).m_128469_(LEVELS_TAG);
        // A level of zero or below deletes the key instead of storing it.
        if (newLevel <= 0) {
            levels.m_128473_(stat.name());
        } else {
            levels.m_128405_(stat.name(), newLevel);
        }
        CurseCirculation.persisted(player).m_128365_(LEVELS_TAG, levels);
    }

    /**
     * Nothing is deducted from the balance; the new level raises heldCc, which lowers spendable CC
     * by 10.
     */
    public static boolean buy(ServerPlayer player, Stat stat) {
        if (player == null || !isUnlocked(player, stat)) {
            return false;
        }
        if (CurseCirculation.getSpendableCc(player) < CC_PER_LEVEL) {
            return false;
        }
        setLevel(player, stat, level(player, stat) + 1);
        pushOrder(player, stat);
        applyAll(player);
        return true;
    }

    /**
     * No unlock check here, so a locked stat can still be refunded; the freed CC becomes spendable
     * again because the balance was never reduced.
     */
    public static boolean refundOne(ServerPlayer player, Stat stat) {
        if (player == null) {
            return false;
        }
        if (level(player, stat) <= 0) {
            return false;
        }

        setLevel(player, stat, level(player, stat) - 1);
        removeLastFromOrder(player, stat);
        applyAll(player);
        return true;
    }

    /**
     * Each pass removes one level of the most recently bought stat while held CC exceeds the
     * balance by more than a tiny tolerance. Example: balance falls from 40 to 25 with order
     * SPEED, DEFENSE, SPEED, FORTUNE; FORTUNE and then SPEED are lost, leaving 20 held. If the
     * order list empties while levels remain, all levels and the order list are wiped.
     */
    public static void decayToFit(ServerPlayer player) {
        if (player == null) {
            return;
        }
        int guard = 0;
        while (heldCc(player) > CurseCirculation.getCc(player) + 1.0e-6
                && totalLevels(player) > 0) {
            Stat newest = popOrder(player);
            if (newest == null) {
                clearAll(player);
                break;
            }
            // An order entry whose stat is already at zero uses up a pass without removing a
            // level.
            if (level(player, newest) > 0) {
                setLevel(player, newest, level(player, newest) - 1);
                player.m_213846_(Component.m_237113_("Your circulating curse thinned - lost 1 level of "
                        + display(newest) + "."));
            }
            // Caps the loop at 10000 passes.
            if (++guard > 10000) {
                break;
            }
        }
        applyAll(player);
    }

    private static void clearAll(ServerPlayer player) {
        CurseCirculation.persisted(player).m_128473_(LEVELS_TAG);
        CurseCirculation.persisted(player).m_128473_(ORDER_TAG);
    }

    private static void pushOrder(ServerPlayer player, Stat stat) {
        ListTag order = CurseCirculation.persisted(player).m_128437_(ORDER_TAG, 8);
        order.add(StringTag.m_129297_(stat.name()));
        CurseCirculation.persisted(player).m_128365_(ORDER_TAG, order);
    }

    /**
     * Takes the newest entry off the list; names that are not Stat values are discarded and the
     * next entry is tried, returning null once the list is empty.
     */
    private static Stat popOrder(ServerPlayer player) {
        ListTag order = CurseCirculation.persisted(player).m_128437_(ORDER_TAG, 8);
        if (order.isEmpty()) {
            return null;
        }
        int last = order.size() - 1;
        String name = order.m_128778_(last);
        order.remove(last);
        CurseCirculation.persisted(player).m_128365_(ORDER_TAG, order);
        try {
            return Stat.valueOf(name);
        } catch (IllegalArgumentException e) {
            // unknown entry: skip it and take the next one
            return popOrder(player);
        }
    }

    /**
     * Only the latest entry for this stat is removed, so its earlier purchases keep their place in
     * the decay order.
     */
    private static void removeLastFromOrder(ServerPlayer player, Stat stat) {
        ListTag order = CurseCirculation.persisted(player).m_128437_(ORDER_TAG, 8);
        for (int i = order.size() - 1; i >= 0; i--) {
            if (stat.name().equals(order.m_128778_(i))) {
                order.remove(i);
                break;
            }
        }
        CurseCirculation.persisted(player).m_128365_(ORDER_TAG, order);
    }

    /**
     * RCT Efficiency needs the "rct" skill and Shikigami Proficiency needs a shikigami; every
     * other stat is always open.
     */
    public static boolean isUnlocked(ServerPlayer player, Stat stat) {
        return switch (stat) {
            case RCT_EFFICIENCY -> RPGData.hasSkill(player, "rct");
            case SHIKIGAMI_PROFICIENCY -> RPGController.playerHasShikigami(player);
            default -> true;
        };
    }

    /**
     * 5% per Fortune level: four levels give 0.2.
     */
    public static double fortuneBonus(ServerPlayer player) {
        return 0.05 * level(player, Stat.FORTUNE);
    }

    public static void applyAll(ServerPlayer player) {
        if (player == null) {
            return;
        }
        int strength = level(player, Stat.STRENGTH);
        int handling = level(player, Stat.WEAPON_HANDLING);
        int speed = level(player, Stat.SPEED);
        int defense = level(player, Stat.DEFENSE);
        int vitality = level(player, Stat.VITALITY);
        int ceReserve = level(player, Stat.CE_RESERVE);
        int rctEff = level(player, Stat.RCT_EFFICIENCY);

        CombatController.applyCurseCirculationAttributes(player, strength, handling, speed, defense, vitality);
        // Each CE Reserve level adds 100 to the reserve bonus.
        RPGController.applyCeReserveBonus(player, ceReserve * 100.0);
        RPGController.applyRctEfficiencyBonus(player, rctEff);
    }

    /**
     * 2% per level: five levels give a 1.1 multiplier.
     */
    public static double ctDamageMultiplier(ServerPlayer player) {
        return 1.0 + 0.02 * level(player, Stat.CT_PROFICIENCY);
    }

    public static double shikigamiStatMultiplier(ServerPlayer player) {
        return 1.0 + 0.02 * level(player, Stat.SHIKIGAMI_PROFICIENCY);
    }

    /**
     * These names appear in the chat message sent when a level decays.
     */
    public static String display(Stat stat) {
        return switch (stat) {
            case STRENGTH -> "Strength";
            case WEAPON_HANDLING -> "Weapon Handling";
            case CE_RESERVE -> "CE Reserve";
            case SPEED -> "Speed";
            case DEFENSE -> "Defense";
            case VITALITY -> "Vitality";
            case RCT_EFFICIENCY -> "RCT Efficiency";
            case CT_PROFICIENCY -> "CT Proficiency";
            case SHIKIGAMI_PROFICIENCY -> "Shikigami Proficiency";
            case FORTUNE -> "Fortune";
        };
    }
}
