/*
 * Keeps each server player's RPG progression inside one "jjcrpg" compound in the player's
 * persistent data: grade, race, level and XP, stat points, mastery and fragment counters, CE cap
 * and core stats, unlocked moves, per-move upgrades, skill flags and two kinds of move bindings.
 * Every accessor goes through root, which creates the compound with defaults on first use, so
 * readers and writers never see it missing. Getters clamp what they read, setters clamp what they
 * write, and several values (move cost, recovery, damage multiplier) are derived from the core
 * stats. Grades convert to and from a 0–6 ordinal.
 */
package com.jaldedor.jjceffectsuppressor.rpg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class RPGData {
    /**
     * Key of the compound in persistent data; copyRpgRoot moves the same key between players.
     */
    private static final String ROOT = "jjcrpg";

    /**
     * The CE cap runs from 200 to 6000 in steps of 200, giving 29 possible values.
     */
    public static final int CE_CAP_MIN = 200;
    public static final int CE_CAP_MAX = 6000;
    public static final int CE_CAP_STEP = 200;

    public static final int LEVEL_MAX = 100;
    public static final int CORE_STAT_MAX = 10;

    public static final String CORE_OUTPUT = "output";
    public static final String CORE_EFFICIENCY = "efficiency";
    public static final String CORE_RECOVERY = "recovery";
    public static final String CORE_CONTROL = "control";

    private RPGData() {
    }

    /**
     * Builds the default compound only when the key is absent, then returns the stored compound,
     * so writes to the result land in the player's data.
     */
    public static CompoundTag root(ServerPlayer player) {
        CompoundTag persistent = player.getPersistentData();
        // 10 = compound tag type
        if (!persistent.m_128425_(ROOT, 10)) {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("grade", "Grade 4");
            tag.m_128359_("race", "Sorcerer");
            tag.m_128405_("level", 1);
            tag.m_128405_("xp", 0);
            tag.m_128405_("statPoints", 0);
            tag.m_128405_("techniqueMastery", 0);
            tag.m_128405_("domainFragments", 0);
            tag.m_128405_("vowMarks", 0);
            tag.m_128405_("rctRefinement", 0);
            tag.m_128405_("domainRefinement", 0);
            persistent.m_128365_(ROOT, tag);
        }
        return persistent.m_128469_(ROOT);
    }

    public static String grade(ServerPlayer player) {
        // An empty or blank stored grade reads as "Grade 4", matching the default root writes.
        return root(player).m_128461_("grade").isBlank() ? "Grade 4" : root(player).m_128461_("grade");
    }

    public static void setGrade(ServerPlayer player, String grade) {
        root(player).m_128359_("grade", grade == null || grade.isBlank() ? "Grade 4" : grade);
    }

    public static int level(ServerPlayer player) {
        int stored = root(player).m_128451_("level");
        // A zero or negative stored level is repaired to 1 and written back before clamping to
        // 1..LEVEL_MAX.
        if (stored <= 0) {
            stored = 1;
            root(player).m_128405_("level", stored);
        }
        return Math.max(1, Math.min(LEVEL_MAX, stored));
    }

    public static int xp(ServerPlayer player) {
        return Math.max(0, root(player).m_128451_("xp"));
    }

    public static int xpToNext(ServerPlayer player) {
        int lvl = level(player);
        // A player at the cap needs nothing more; integer division drops the half on odd squares,
        // e.g. level 2 needs 75+50+2=127 and level 10 needs 75+250+50=375.
        if (lvl >= LEVEL_MAX) return 0;
        // Starts at 100 for level 1 and scales upward quadratically.
        return 75 + (lvl * 25) + ((lvl * lvl) / 2);
    }

    public static int statPoints(ServerPlayer player) {
        return Math.max(0, root(player).m_128451_("statPoints"));
    }

    public static void addStatPoints(ServerPlayer player, int amount) {
        if (amount <= 0) return;
        root(player).m_128405_("statPoints", statPoints(player) + amount);
    }

    /**
     * Adds XP, then levels up as many times as the pooled XP covers, carrying the remainder.
     * Example: level 1 with 0 XP plus 250 pays 100 (level 2, 150 left), then 127 (level 3, 23
     * left), and stops because level 3 needs 154; it returns 2 and grants 2 stat points.
     */
    public static int addXp(ServerPlayer player, int amount) {
        if (amount <= 0) return 0;
        CompoundTag r = root(player);
        int levelsGained = 0;
        int lvl = level(player);
        int xp = xp(player) + amount;
        while (lvl < LEVEL_MAX) {
            // Same formula as xpToNext, repeated here so the loop uses the level it is advancing
            // rather than the stored one.
            int needed = 75 + (lvl * 25) + ((lvl * lvl) / 2);
            if (xp < needed) break;
            xp -= needed;
            lvl++;
            levelsGained++;
        }
        // Reaching the cap discards leftover XP, so xp reads 0 at LEVEL_MAX.
        if (lvl >= LEVEL_MAX) xp = 0;
        r.m_128405_("level", lvl);
        r.m_128405_("xp", Math.max(0, xp));
        // Each level gained grants exactly one stat point.
        if (levelsGained > 0) addStatPoints(player, levelsGained);
        return levelsGained;
    }

    public static int techniqueMastery(ServerPlayer player) {
        return Math.max(0, root(player).m_128451_("techniqueMastery"));
    }

    public static int domainFragments(ServerPlayer player) {
        return Math.max(0, root(player).m_128451_("domainFragments"));
    }

    public static int vowMarks(ServerPlayer player) {
        return Math.max(0, root(player).m_128451_("vowMarks"));
    }

    public static int jiNodeLevel(ServerPlayer player, String nodeId) {
        if (nodeId == null || nodeId.isBlank()) return 0;
        return Math.max(0, root(player).m_128469_("jiNodes").m_128451_(nodeId));
    }

    /**
     * A max below 1 is treated as 1, and the value is clamped to 0..max, e.g. value 7 with max 5
     * stores 5.
     */
    public static void setJiNodeLevel(ServerPlayer player, String nodeId, int value, int max) {
        if (nodeId == null || nodeId.isBlank()) return;
        CompoundTag r = root(player);
        CompoundTag nodes = r.m_128469_("jiNodes");
        nodes.m_128405_(nodeId, Math.max(0, Math.min(Math.max(1, max), value)));
        // Putting the compound back under its key keeps the write in place even when the read
        // handed back a compound not yet attached to the root.
        r.m_128365_("jiNodes", nodes);
    }

    /**
     * A non-positive amount succeeds without spending anything; an amount above the balance fails
     * and leaves the balance unchanged.
     */
    public static boolean spendStatPoints(ServerPlayer player, int amount) {
        if (amount <= 0) return true;
        int current = statPoints(player);
        if (current < amount) return false;
        root(player).m_128405_("statPoints", current - amount);
        return true;
    }

    public static void addTechniqueMastery(ServerPlayer player, int amount) {
        if (amount <= 0) return;
        root(player).m_128405_("techniqueMastery", Math.max(0, techniqueMastery(player) + amount));
    }

    public static void addDomainFragments(ServerPlayer player, int amount) {
        if (amount <= 0) return;
        root(player).m_128405_("domainFragments", Math.max(0, domainFragments(player) + amount));
    }

    public static int skillStatLevel(ServerPlayer player, String key) {
        if (key == null || key.isBlank()) return 0;
        return Math.max(0, root(player).m_128469_("skillStats").m_128451_(key));
    }

    public static void setSkillStatLevel(ServerPlayer player, String key, int value, int max) {
        if (key == null || key.isBlank()) return;
        CompoundTag r = root(player);
        CompoundTag stats = r.m_128469_("skillStats");
        stats.m_128405_(key, Math.max(0, Math.min(Math.max(1, max), value)));
        r.m_128365_("skillStats", stats);
    }

    /**
     * A missing or non-positive cap is written back as CE_CAP_MIN, so new players start at 200.
     */
    public static int ceCap(ServerPlayer player) {
        CompoundTag r = root(player);
        int stored = r.m_128451_("ceCap");
        if (stored <= 0) {
            stored = CE_CAP_MIN;
            r.m_128405_("ceCap", stored);
        }
        return Math.max(CE_CAP_MIN, Math.min(CE_CAP_MAX, stored));
    }

    public static void setCeCap(ServerPlayer player, int value) {
        int stepped = Math.max(CE_CAP_MIN, Math.min(CE_CAP_MAX, value));
        // Rounds down to the step grid, e.g. 450 becomes 200 + (250/200)*200 = 400.
        stepped = CE_CAP_MIN + ((stepped - CE_CAP_MIN) / CE_CAP_STEP) * CE_CAP_STEP;
        root(player).m_128405_("ceCap", stepped);
    }

    /**
     * The cost rises by 6 per step already bought: a cap of 600 has 2 steps and costs 30. It is 0
     * at the maximum.
     */
    public static int ceCapUpgradeCost(ServerPlayer player) {
        int cap = ceCap(player);
        if (cap >= CE_CAP_MAX) return 0;
        int stepsOwned = Math.max(0, (cap - CE_CAP_MIN) / CE_CAP_STEP);
        return 18 + stepsOwned * 6;
    }

    public static int coreStat(ServerPlayer player, String stat) {
        if (!isCoreStat(stat)) return 0;
        CompoundTag core = root(player).m_128469_("ceCore");
        return Math.max(0, Math.min(CORE_STAT_MAX, core.m_128451_(stat)));
    }

    public static void setCoreStat(ServerPlayer player, String stat, int value) {
        if (!isCoreStat(stat)) return;
        CompoundTag r = root(player);
        CompoundTag core = r.m_128469_("ceCore");
        core.m_128405_(stat, Math.max(0, Math.min(CORE_STAT_MAX, value)));
        r.m_128365_("ceCore", core);
    }

    public static boolean isCoreStat(String stat) {
        return CORE_OUTPUT.equals(stat)
                || CORE_EFFICIENCY.equals(stat)
                || CORE_RECOVERY.equals(stat)
                || CORE_CONTROL.equals(stat);
    }

    public static String coreStatLabel(String stat) {
        if (CORE_OUTPUT.equals(stat)) return "CE Output";
        if (CORE_EFFICIENCY.equals(stat)) return "CE Efficiency";
        if (CORE_RECOVERY.equals(stat)) return "CE Recovery";
        if (CORE_CONTROL.equals(stat)) return "CE Control";
        return "CE Core";
    }

    /**
     * Level 3 costs 24+42=66; a maxed or unknown stat costs 0.
     */
    public static int coreStatUpgradeCost(ServerPlayer player, String stat) {
        if (!isCoreStat(stat)) return 0;
        int level = coreStat(player, stat);
        if (level >= CORE_STAT_MAX) return 0;
        return 24 + level * 14;
    }

    public static double ceOutputMultiplier(ServerPlayer player) {
        return 1.0 + (coreStat(player, CORE_OUTPUT) * 0.025);
    }

    /**
     * Domain-like moves are discounted by Control and all other moves by Efficiency, at 3% per
     * point. Example: base 40 with stat 5 gives round(40*0.85)=34. A positive cost never drops
     * below 1.
     */
    public static int effectiveMoveCost(ServerPlayer player, int baseCost, boolean domainLike) {
        int cost = Math.max(0, baseCost);
        if (cost <= 0) return 0;
        int stat = coreStat(player, domainLike ? CORE_CONTROL : CORE_EFFICIENCY);
        double reduction = Math.min(0.35, stat * 0.03);
        return Math.max(1, (int) Math.round(cost * (1.0 - reduction)));
    }

    /**
     * Zero Recovery gives no passive regain; otherwise it is one more than the stat, e.g. 3 gives
     * 4.
     */
    public static int passiveCeRecoveryAmount(ServerPlayer player) {
        int recovery = coreStat(player, CORE_RECOVERY);
        if (recovery <= 0) return 0;
        return 1 + recovery;
    }

    public static int domainControlLevel(ServerPlayer player) {
        return coreStat(player, CORE_CONTROL);
    }

    public static int rctRefinement(ServerPlayer player) {
        return root(player).m_128451_("rctRefinement");
    }

    public static int domainRefinement(ServerPlayer player) {
        return root(player).m_128451_("domainRefinement");
    }

    public static void setRctRefinement(ServerPlayer player, int value) {
        root(player).m_128405_("rctRefinement", Math.max(0, Math.min(5, value)));
    }

    public static void setDomainRefinement(ServerPlayer player, int value) {
        root(player).m_128405_("domainRefinement", Math.max(0, Math.min(5, value)));
    }

    /**
     * Returns a fresh set each call; changes to it are not stored unless passed through
     * unlockMove.
     */
    public static Set<String> unlockedMoves(ServerPlayer player) {
        Set<String> out = new HashSet<>();
        // 8 = string tag type
        ListTag list = root(player).m_128437_("unlockedMoves", 8);
        for (int i = 0; i < list.size(); i++) {
            out.add(list.m_128778_(i));
        }
        return out;
    }

    /**
     * Blank keys count as unlocked, keys in the removed list are refused even if stored, and
     * knockback attacks are always available without being stored.
     */
    public static boolean isMoveUnlocked(ServerPlayer player, String moveKey) {
        if (moveKey == null || moveKey.isBlank()) return true;
        if (isRemovedCoreCombatMove(moveKey)) return false;
        if (isKnockbackAttackMove(moveKey)) return true;
        return unlockedMoves(player).contains(moveKey);
    }

    public static boolean isRemovedCoreCombatMove(String moveKey) {
        if (moveKey == null || moveKey.isBlank()) return false;
        String k = moveKey.trim().toLowerCase(Locale.ROOT);
        return k.equals("0")
                || k.equals("2")
                || k.equals("3")
                || k.equals("4201")
                || k.equals("4203")
                || k.equals("physical:1")
                || k.equals("physical:3");
    }

    public static boolean isKnockbackAttackMove(String moveKey) {
        if (moveKey == null || moveKey.isBlank()) return false;
        String k = moveKey.trim().toLowerCase(Locale.ROOT);
        return k.equals("1")
                || k.equals("4202")
                || k.equals("physical:2")
                || k.contains("knockback attack")
                || k.contains("knock back attack");
    }

    /**
     * Rewrites the stored list only when the key is new, sorted so the stored order does not
     * depend on hash order.
     */
    public static void unlockMove(ServerPlayer player, String moveKey) {
        Set<String> set = unlockedMoves(player);
        if (set.add(moveKey)) {
            writeStringSet(root(player), "unlockedMoves", set);
        }
    }

    public static int moveUpgrade(ServerPlayer player, String moveKey) {
        CompoundTag upgrades = root(player).m_128469_("moveUpgrades");
        return Math.max(0, upgrades.m_128451_(moveKey));
    }

    /**
     * Upgrade levels are held to 0..3, the range moveDamageMultiplier distinguishes.
     */
    public static void setMoveUpgrade(ServerPlayer player, String moveKey, int level) {
        CompoundTag root = root(player);
        CompoundTag upgrades = root.m_128469_("moveUpgrades");
        upgrades.m_128405_(moveKey, Math.max(0, Math.min(3, level)));
        root.m_128365_("moveUpgrades", upgrades);
    }

    public static Map<String, Integer> allMoveUpgrades(ServerPlayer player) {
        Map<String, Integer> out = new HashMap<>();
        CompoundTag upgrades = root(player).m_128469_("moveUpgrades");
        for (String key : upgrades.m_128431_()) {
            out.put(key, upgrades.m_128451_(key));
        }
        return out;
    }

    public static boolean hasSkill(ServerPlayer player, String skill) {
        return root(player).m_128469_("skills").m_128471_(skill);
    }

    public static void unlockSkill(ServerPlayer player, String skill) {
        setSkill(player, skill, true);
    }

    public static void lockSkill(ServerPlayer player, String skill) {
        setSkill(player, skill, false);
    }

    /**
     * Locking deletes the flag instead of storing false; hasSkill reads an absent flag as false.
     */
    public static void setSkill(ServerPlayer player, String skill, boolean unlocked) {
        if (player == null || skill == null || skill.isBlank()) return;
        CompoundTag root = root(player);
        CompoundTag skills = root.m_128469_("skills");
        if (unlocked) skills.m_128379_(skill, true);
        else skills.m_128473_(skill);
        root.m_128365_("skills", skills);
    }

    /**
     * Quick bindings use slots 0–9 under keys "key0".."key9"; out-of-range indexes read as empty.
     */
    public static String boundMove(ServerPlayer player, int index) {
        if (index < 0 || index >= 10) return "";
        CompoundTag bindings = root(player).m_128469_("quickBindings");
        return bindings.m_128461_("key" + index);
    }

    public static void setBoundMove(ServerPlayer player, int index, String moveKey) {
        if (index < 0 || index >= 10) return;
        CompoundTag root = root(player);
        CompoundTag bindings = root.m_128469_("quickBindings");
        if (moveKey == null || moveKey.isBlank()) {
            bindings.m_128473_("key" + index);
        } else {
            bindings.m_128359_("key" + index, moveKey);
        }
        root.m_128365_("quickBindings", bindings);
    }

    /**
     * Physical bindings are stored per key code under "key" + code, each entry holding the move
     * and a display name. An empty move unbinds that code only.
     */
    public static void setBoundMoveKey(ServerPlayer player, int keyCode, String keyName, String moveKey) {
        if (keyCode <= 0) return;
        CompoundTag root = root(player);
        CompoundTag bindings = root.m_128469_("physicalBindings");
        CompoundTag entry = new CompoundTag();
        if (moveKey == null || moveKey.isBlank()) {
            bindings.m_128473_("key" + keyCode);
        } else {
            // Any other key code already bound to this move is removed first, so moves bound
            // through here hold at most one physical key.
            List<String> toRemove = new ArrayList<>();
            for (String existingKey : bindings.m_128431_()) {
                CompoundTag existing = bindings.m_128469_(existingKey);
                if (moveKey.equals(existing.m_128461_("move"))) {
                    toRemove.add(existingKey);
                }
            }
            for (String existingKey : toRemove) {
                bindings.m_128473_(existingKey);
            }
            entry.m_128359_("move", moveKey);
            // Falls back to "Key " plus the code when no name is given, e.g. "Key 82".
            entry.m_128359_("name", keyName == null || keyName.isBlank() ? "Key " + keyCode : keyName);
            bindings.m_128365_("key" + keyCode, entry);
        }
        root.m_128365_("physicalBindings", bindings);
    }

    public static String boundMoveByKey(ServerPlayer player, int keyCode) {
        CompoundTag bindings = root(player).m_128469_("physicalBindings");
        CompoundTag entry = bindings.m_128469_("key" + keyCode);
        return entry.m_128461_("move");
    }

    /**
     * Turns the stored move key into a slot number: "physical:2" gives 2, "4203" gives 3, "57"
     * gives 57, "305" gives 5. A non-numeric key, or one ending in a colon, gives -1.
     */
    public static int boundMoveSlotByKey(ServerPlayer player, int keyCode) {
        String key = boundMoveByKey(player, keyCode);
        if (key == null || key.isBlank()) return -1;
        try {
            int colon = key.indexOf(':');
            if (colon >= 0 && colon + 1 < key.length()) {
                return Integer.parseInt(key.substring(colon + 1));
            }
            int code = Integer.parseInt(key);
            if (code >= 4200 && code <= 4210) return code - 4200;
            if (code < 100) return code;
            return code % 100;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Entries whose key does not parse as "key" followed by an integer are skipped rather than
     * failing the whole map.
     */
    public static Map<Integer, CompoundTag> physicalBindings(ServerPlayer player) {
        Map<Integer, CompoundTag> out = new HashMap<>();
        CompoundTag bindings = root(player).m_128469_("physicalBindings");
        for (String key : bindings.m_128431_()) {
            if (!key.startsWith("key")) continue;
            try {
                int code = Integer.parseInt(key.substring(3));
                out.put(code, bindings.m_128469_(key));
            } catch (NumberFormatException ignored) {
            }
        }
        return out;
    }

    /**
     * Returns the display name of the first physical binding found for the move, or "Key " plus
     * the code when that name is blank.
     */
    public static String boundKeyNameForMove(ServerPlayer player, String moveKey) {
        if (moveKey == null || moveKey.isBlank()) return "Unbound";
        for (Map.Entry<Integer, CompoundTag> e : physicalBindings(player).entrySet()) {
            CompoundTag tag = e.getValue();
            if (moveKey.equals(tag.m_128461_("move"))) {
                return tag.m_128461_("name").isBlank() ? "Key " + e.getKey() : tag.m_128461_("name");
            }
        }
        return "Unbound";
    }

    public static int boundMoveSlot(ServerPlayer player, int index) {
        String key = boundMove(player, index);
        if (key == null || key.isBlank()) return -1;
        try {
            int colon = key.indexOf(':');
            if (colon >= 0 && colon + 1 < key.length()) {
                return Integer.parseInt(key.substring(colon + 1));
            }
            int code = Integer.parseInt(key);
            if (code >= 4200 && code <= 4210) return code - 4200;
            if (code < 100) return code;
            return code % 100;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Resolves the display name from the current kit's moves; if that lookup throws, or no node
     * matches, the raw key is shown.
     */
    public static String boundMoveName(ServerPlayer player, int index) {
        String key = boundMove(player, index);
        if (key == null || key.isBlank()) return "Unbound";
        try {
            for (RPGController.MoveNode node : RPGController.currentKitMoves(player)) {
                if (node.key().equals(key)) return node.name();
            }
        } catch (Throwable ignored) {
        }
        return key;
    }

    /**
     * Legacy upgrade levels add 3, 6 or 10%, and each tree mastery point adds 2%; the sum is then
     * scaled by CE Output. Example: level 2, mastery 3 and Output 4 give 1.12*1.10=1.232.
     */
    public static double moveDamageMultiplier(ServerPlayer player, String moveKey) {
        int legacyLevel = moveUpgrade(player, moveKey);
        int treeMoveMastery = skillStatLevel(player, "move_mastery");
        double mastery = 1.0;
        if (legacyLevel == 1) mastery += 0.03;
        else if (legacyLevel == 2) mastery += 0.06;
        else if (legacyLevel >= 3) mastery += 0.10;
        mastery += Math.max(0, treeMoveMastery) * 0.02;
        return mastery * ceOutputMultiplier(player);
    }

    /**
     * Does nothing unless the source has the RPG compound, so a target is never overwritten with
     * an empty one.
     */
    public static void copyRpgRoot(Player from, Player to) {
        if (from == null || to == null) return;
        CompoundTag fromPersistent = from.getPersistentData();
        if (fromPersistent.m_128425_(ROOT, 10)) {
            to.getPersistentData().m_128365_(ROOT, fromPersistent.m_128469_(ROOT).m_6426_());
        }
    }

    public static String race(ServerPlayer player) { return root(player).m_128461_("race"); }
    public static void setRace(ServerPlayer player, String race) { root(player).m_128359_("race", race == null ? "" : race); }
    public static String selectedKit(ServerPlayer player) { return root(player).m_128461_("selectedKit"); }
    public static void setSelectedKit(ServerPlayer player, String kit) { root(player).m_128359_("selectedKit", kit == null ? "" : kit); }
    public static void clearSelectedKit(ServerPlayer player) { setSelectedKit(player, ""); }
    /**
     * Removes both the slot bindings and the key-code bindings.
     */
    public static void clearMoveBindings(ServerPlayer player) {
        CompoundTag r = root(player);
        r.m_128473_("quickBindings");
        r.m_128473_("physicalBindings");
    }

    /**
     * The race defaults to "Sorcerer", so in practice this waits on a kit being selected unless
     * the race was set blank.
     */
    public static boolean hasChosenRaceAndKit(ServerPlayer player) {
        return !race(player).isBlank() && !selectedKit(player).isBlank();
    }

    /**
     * The semi checks must come before the plain grade checks because "semi-grade 1" also contains
     * "grade 1". Unmatched text, including "Grade 4", gives 0.
     */
    public static int gradeValue(String grade) {
        if (grade == null) return 0;
        String g = grade.toLowerCase();
        if (g.contains("special")) return 6;
        if (g.contains("semi") && g.contains("1")) return 4;
        if (g.contains("grade 1")) return 5;
        if (g.contains("semi") && g.contains("2")) return 2;
        if (g.contains("grade 2")) return 3;
        if (g.contains("grade 3")) return 1;
        return 0;
    }

    /**
     * Inverse of gradeValue: 0 or below maps to "Grade 4" and 6 or above to "Special Grade".
     */
    public static String gradeFromValue(int value) {
        if (value >= 6) return "Special Grade";
        if (value == 5) return "Grade 1";
        if (value == 4) return "Semi-Grade 1";
        if (value == 3) return "Grade 2";
        if (value == 2) return "Semi-Grade 2";
        if (value == 1) return "Grade 3";
        return "Grade 4";
    }

    /**
     * Replaces the whole list under the key with the values sorted as strings.
     */
    private static void writeStringSet(CompoundTag root, String key, Set<String> values) {
        ListTag list = new ListTag();
        values.stream().sorted().forEach(v -> list.add(StringTag.m_129297_(v)));
        root.m_128365_(key, list);
    }
}
