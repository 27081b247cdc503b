package com.jaldedor.jjceffectsuppressor.rpg;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;

public final class RPGController {

    public record MoveNode(String key, int slot, String name, String role, int cost, String requires, int tier) {}

    public static List<MoveNode> currentKitMoves(ServerPlayer player) {
        int base = currentTechniqueBase(player);
        String name = currentTechniqueName(player);
        List<MoveNode> out = new ArrayList<>();
        // Physical combat node is the same node for every character.
        // Utility/movement only. Physical core-attack slots are disabled.
        out.add(new MoveNode("4202", 2, "Knockback Attack", "Utility / space reset", 20, "", 1));

        if (name.contains("Shrine")) {
            int b = base > 0 ? base : 100;
            add(out, b, 5, "Cleave", "Combo extender / pressure", 35, b + ":1", 2);
            add(out, b, 6, "Dismantle", "Ranged poke", 45, b + ":5", 3);
            add(out, b, 7, "Furnace / Divine Flame", "Ultimate cash-out", 125, b + ":6", 4);
        } else if (name.contains("Limitless")) {
            int b = base > 0 ? base : 200;
            add(out, b, 5, "Infinity", "Defensive utility", 45, b + ":1", 2);
            add(out, b, 6, "Lapse: Blue", "Control / setup", 55, b + ":1", 2);
            add(out, b, 7, "Reversal: Red", "Finisher / space reset", 65, b + ":6", 3);
            add(out, b, 8, "Blue Strike", "Combo starter", 30, b + ":6", 3);
            add(out, b, 15, "Hollow Purple", "Ultimate cash-out", 145, b + ":7", 5);
        } else if (name.contains("Yuki") || name.contains("Star Rage")) {
            int b = base > 0 ? base : 900;
            add(out, b, 4, "Mass Overhead", "Melee punish", 55, b + ":1", 3);
            add(out, b, 5, "Garuda Ball", "Heavy melee projectile", 70, b + ":4", 4);
            add(out, b, 6, "Garuda Command", "Summon/setup pressure", 60, b + ":4", 4);
            add(out, b, 10, "Star Rage", "Mass buff utility", 85, b + ":6", 5);
            add(out, b, 15, "Black Hole", "Last-resort ultimate", 160, b + ":10", 6);
        } else if (name.contains("Yuta") || name.contains("Copy")) {
            int b = base > 0 ? base : 500;
            add(out, b, 5, "Come!!! Rika!!!", "Summon setup", 45, b + ":1", 2);
            add(out, b, 6, "Return Rika", "Summon utility", 25, b + ":5", 3);
            add(out, b, 7, "Rika / Copy Poke", "Poke / pressure", 45, b + ":5", 3);
            add(out, b, 15, "Pure Love", "Ultimate cash-out", 150, b + ":7", 5);
        } else if (name.contains("Ten Shadows")) {
            int b = base > 0 ? base : 600;
            add(out, b, 5, "Divine Dogs", "Summon pressure", 35, b + ":1", 2);
            add(out, b, 6, "Nue", "Ranged summon pressure", 45, b + ":5", 3);
            add(out, b, 7, "Toad", "Control utility", 35, b + ":5", 3);
            add(out, b, 8, "Great Serpent", "Punish summon", 55, b + ":7", 4);
            add(out, b, 9, "Max Elephant", "Heavy pressure summon", 65, b + ":6", 4);
            add(out, b, 10, "Rabbit Escape", "Defensive utility", 35, b + ":5", 3);
            add(out, b, 11, "Round Deer", "Support utility", 65, b + ":9", 5);
            add(out, b, 12, "Piercing Ox", "Commitment rush", 70, b + ":5", 4);
            add(out, b, 13, "Piercing Water", "Pressure/projectile utility", 45, b + ":9", 5);
            add(out, b, 14, "Titan Nue / Totality", "High pressure summon", 85, b + ":6", 5);
            add(out, b, 19, "Mahoraga", "Adaptation win condition", 160, b + ":14", 6);
        } else if (name.contains("Geto") || name.contains("Cursed Spirit Manipulation")) {
            int b = base > 0 ? base : 1800;
            add(out, b, 5, "Curse Spirit Summon", "Summon setup", 35, b + ":1", 2);
            add(out, b, 10, "Return / Cancel Curse", "Utility", 20, b + ":5", 3);
            add(out, b, 11, "Stored Curse Previous", "Utility selector", 10, b + ":5", 3);
            add(out, b, 13, "Stored Curse Next", "Utility selector", 10, b + ":5", 3);
            add(out, b, 15, "Maximum Uzumaki", "Ultimate cash-out", 145, b + ":5", 5);
        } else if (name.contains("Ryu") || name.contains("Granite Blast")) {
            int b = base > 0 ? base : 1200;
            add(out, b, 5, "Granite Blast 2", "Ranged pressure volley", 65, b + ":1", 2);
            add(out, b, 6, "Granite Blast", "Ultimate output beam", 135, b + ":5", 4);
        } else if (name.contains("Choso") || name.contains("Blood Manipulation")) {
            int b = base > 0 ? base : 1000;
            add(out, b, 5, "Slicing Exorcism", "Combo pressure", 45, b + ":1", 2);
            add(out, b, 6, "Convergence", "Setup", 25, b + ":5", 3);
            add(out, b, 7, "Piercing Blood", "Ultimate cash-out", 135, b + ":6", 4);
            add(out, b, 8, "Supernova", "Trap / control", 55, b + ":6", 4);
            add(out, b, 9, "Flowing Red Scale", "Buff utility", 35, b + ":6", 3);
            add(out, b, 16, "Blood Waves", "Ranged pressure", 70, b + ":8", 5);
            add(out, b, 18, "Wing King", "Rush pressure", 50, b + ":9", 5);
        } else if (name.contains("Mahito") || name.contains("Idle Transfiguration")) {
            int b = base > 0 ? base : 1500;
            add(out, b, 5, "Idle Transfiguration", "Close-range punish/control", 65, b + ":1", 2);
            add(out, b, 6, "Transfigured Arm", "Summon pressure", 45, b + ":5", 3);
            add(out, b, 7, "Human Bullet", "Ranged poke", 45, b + ":5", 3);
            add(out, b, 8, "Soul Multiplicity: Single Body Repel", "Pressure extender", 65, b + ":7", 4);
            add(out, b, 9, "Soul Multiplicity: Multiple Body Repels", "Heavy pressure extender", 85, b + ":8", 5);
            add(out, b, 10, "Soul Multiplicity: Polymorphic Soul Isomer", "Summon setup", 75, b + ":8", 5);
            add(out, b, 15, "Idle Mutation: Instant Spirit Body", "Ultimate transformation", 140, b + ":10", 6);
            add(out, b, 16, "Slash Attack", "Transformed melee", 80, b + ":15", 6);
        }
        return out;
    }

    private static void add(List<MoveNode> out, int base, int slot, String name, String role, int cost, String req, int level) {
        out.add(new MoveNode(base + ":" + slot, slot, name, role, cost, req == null ? "" : req, level));
    }


    public static void bindQuickMove(ServerPlayer player, int index, String moveKey) {
        if (index < 0 || index >= 10) {
            player.m_213846_(Component.m_237113_("Invalid quick key."));
            return;
        }
        if (isRemovedPhysicalCoreMoveKey(moveKey)) {
            player.m_213846_(Component.m_237113_("Attack and Barrage Attack are disabled as RPG moves. Knockback Attack is still allowed as a utility move."));
            RPGData.setBoundMove(player, index, "");
            return;
        }
        MoveNode node = findNode(player, moveKey);
        if (node == null) {
            player.m_213846_(Component.m_237113_("That move is not part of your current kit."));
            return;
        }
        if (!isMoveUnlockedBySkillTree(player, moveKey)) {
            player.m_213846_(Component.m_237113_("Unlock " + node.name + " from the Innates branch before binding it."));
            return;
        }
        RPGData.setBoundMove(player, index, moveKey);
        player.m_213846_(Component.m_237113_("Bound Quick Key " + (index + 1) + " to " + node.name + "."));
    }

    // Binds a move of the current kit (or the domain) to a physical key.
    public static void bindPhysicalKeyMove(ServerPlayer player, int keyCode, String keyName, String moveKey) {
        if (isDomainMoveKey(player, moveKey)) {
            if (!RPGData.hasSkill(player, "domain_expansion")) {
                player.m_213846_(Component.m_237113_("Unlock Domain Expansion before binding your domain."));
                return;
            }
            RPGData.setBoundMoveKey(player, keyCode, keyName, normalizeDomainMoveKey(player, moveKey));
            player.m_213846_(Component.m_237113_("Bound " + domainMoveName(player) + " to " + keyName + "."));
            return;
        }
        if (isRemovedPhysicalCoreMoveKey(moveKey)) {
            player.m_213846_(Component.m_237113_("Attack and Barrage Attack are disabled as bound moves. Knockback Attack is still allowed as a utility move."));
            RPGData.setBoundMoveKey(player, keyCode, keyName, "");
            return;
        }
        MoveNode node = findNode(player, moveKey);
        if (node == null) {
            player.m_213846_(Component.m_237113_("That move is not part of your current kit."));
            return;
        }
        if (!isMoveUnlockedBySkillTree(player, moveKey)) {
            player.m_213846_(Component.m_237113_("Unlock " + node.name + " from the Innates branch before binding it."));
            return;
        }
        RPGData.setBoundMoveKey(player, keyCode, keyName, node.key());
        player.m_213846_(Component.m_237113_("Bound " + node.name + " to " + keyName + "."));
    }

    private static boolean isModifierOnlyKey(int keyCode) {
        return keyCode == 340 || keyCode == 344 || // Shift
               keyCode == 341 || keyCode == 345 || // Ctrl
               keyCode == 342 || keyCode == 346;   // Alt
    }

    public static void unlockMove(ServerPlayer player, String moveKey) {
        legacyProgressionRedirect(player);
    }

    public static void upgradeMove(ServerPlayer player, String moveKey) {
        legacyProgressionRedirect(player);
    }

    // Falls back to the technique name plus slot number when the key is not a kit move.
    public static String moveNameForKey(ServerPlayer player, String key) {
        if (isDomainMoveKey(player, key)) return domainMoveName(player);
        MoveNode node = findNode(player, key);
        if (node != null) return node.name();
        int slot = quickcastSlotFromMoveKey(key);
        currentTechniqueBase(player);
        String technique = currentTechniqueName(player);
        return slot > 0 ? technique + " Slot " + slot : technique;
    }

    public static int moveCostForKey(ServerPlayer player, String key, int fallback) {
        if (isDomainMoveKey(player, key)) return 180;
        MoveNode node = findNode(player, key);
        return node == null ? fallback : Math.max(0, node.cost());
    }

    public static boolean moveExistsInCurrentKit(ServerPlayer player, String key) {
        if (isRemovedPhysicalCoreMoveKey(key)) return false;
        if (isKnockbackPhysicalMoveKey(key)) return true;
        return findNode(player, key) != null || isDomainMoveKey(player, key);
    }

    public static boolean isRemovedPhysicalCoreMoveKey(String key) {
        if (key == null || key.isBlank()) return false;
        String k = key.trim().toLowerCase(Locale.ROOT);
        return k.equals("0") || k.equals("2") || k.equals("3") ||
                k.equals("4201") || k.equals("4203") ||
                k.equals("physical:1") || k.equals("physical:3");
    }

    public static boolean isKnockbackPhysicalMoveKey(String key) {
        if (key == null || key.isBlank()) return false;
        String k = key.trim().toLowerCase(Locale.ROOT);
        return k.equals("1") || k.equals("4202") || k.equals("physical:2") ||
                k.contains("knockback attack") || k.contains("knock back attack");
    }

    public static String domainMoveKey(ServerPlayer player) {
        int base = currentTechniqueBase(player);
        return base > 0 ? base + ":20" : "";
    }

    public static String normalizeDomainMoveKey(ServerPlayer player, String key) {
        String domain = domainMoveKey(player);
        return domain.isBlank() ? key : domain;
    }

    public static boolean isDomainMoveKey(ServerPlayer player, String key) {
        if (player == null || key == null || key.isBlank()) return false;
        int base = currentTechniqueBase(player);
        if (base <= 0) return false;
        String trimmed = key.trim();
        if (trimmed.equals(base + ":20")) return true;
        try {
            int parsed = Integer.parseInt(trimmed);
            return parsed == base + 20 || parsed == 20;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    public static String domainMoveName(ServerPlayer player) {
        String name = currentTechniqueName(player);
        if (name.contains("Shrine")) return "Malevolent Shrine";
        if (name.contains("Limitless")) return "Unlimited Void";
        if (name.contains("Ten Shadows")) return "Chimera Shadow Garden";
        if (name.contains("Geto") || name.contains("Cursed Spirit Manipulation")) return "Womb Profusion";
        if (name.contains("Mahito") || name.contains("Idle Transfiguration")) return "Self-Embodiment of Perfection";
        return "Domain Expansion";
    }

    private static MoveNode findNode(ServerPlayer player, String key) {
        if (isKnockbackPhysicalMoveKey(key)) {
            return new MoveNode("4202", 2, "Knockback Attack", "Utility / space reset", 20, "", 1);
        }
        for (MoveNode node : currentKitMoves(player)) if (node.key.equals(key)) return node;
        return null;
    }

    private static boolean prereqMet(ServerPlayer player, MoveNode node) {
        if (node == null || node.requires() == null || node.requires().isBlank()) return true;
        // Starter slots count as met; otherwise the prerequisite must be unlocked in the skill tree.
        if (isRootStarterPrereq(player, node.requires())) return true;
        return isMoveUnlockedBySkillTree(player, node.requires());
    }

    public static boolean isRootStarterPrereq(ServerPlayer player, String moveKey) {
        if (player == null || moveKey == null || moveKey.isBlank()) return false;
        int colon = moveKey.indexOf(':');
        if (colon <= 0 || colon + 1 >= moveKey.length()) return false;
        try {
            int base = Integer.parseInt(moveKey.substring(0, colon));
            int slot = Integer.parseInt(moveKey.substring(colon + 1));
            return slot == 1 && base == currentTechniqueBase(player);
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    public static void keepSelectedMoveUnlocked(ServerPlayer player) {
        // Intentionally a no-op.
    }

    /**
     * Writes the forced (or active quickcast) move key into JJC's selector vars so that the
     * native JJC technique path casts it. Only applies while noChangeTechnique is set.
     */
    public static boolean handleForcedQuickcastSelectorRefresh(ServerPlayer player) {
        if (player == null || player.m_9236_().f_46443_) return false;
        String forced = player.getPersistentData().m_128461_("jjces_rpg_forced_move_key");
        if (forced == null || forced.isBlank()) {
            if (player.getPersistentData().m_128441_("jjces_rpg_active_quickcast_key"))
                forced = player.getPersistentData().m_128461_("jjces_rpg_active_quickcast_key");
        }
        if (forced == null || forced.isBlank()) return false;

        Object vars = getVars(player);
        if (vars == null) return false;
        if (!getBoolean(vars, "noChangeTechnique", false)) return false;

        int base = currentTechniqueBase(player);
        if (base <= 0) return false;
        double selectedCt = base / 100.0;

        boolean domain = isDomainMoveKey(player, forced);
        int native11 = domain ? 20 : quickcastSlotFromMoveKey(forced);
        if (native11 <= 0) return false;

        String moveName = domain ? domainMoveName(player) : moveNameForKey(player, forced);
        if (moveName == null || moveName.isBlank()) moveName = "RPG Bound Technique";
        int cost = moveCostForKey(player, forced, domain ? 180 : 40);

        setNumber(vars, "PlayerCurseTechnique", selectedCt);
        setNumber(vars, "PlayerCurseTechnique2", 0.0D);
        setBoolean(vars, "SecondTechnique", false);
        setBoolean(vars, "PhysicalAttack", false);
        setBoolean(vars, "PassiveTechnique", false);
        setBoolean(vars, "noChangeTechnique", false);
        setNumber(vars, "PlayerSelectCurseTechnique", native11);
        setString(vars, "PlayerSelectCurseTechniqueName", moveName);
        setNumber(vars, "PlayerSelectCurseTechniqueCost", Math.max(0, cost));
        setNumber(vars, "PlayerSelectCurseTechniqueCostOrgin", Math.max(0, cost));

        player.getPersistentData().m_128347_("skill", selectedCt * 100.0D + native11);
        player.getPersistentData().m_128347_("select", native11);
        player.getPersistentData().m_128359_("jjces_rpg_forced_move_key", forced);
        if (domain) {
            player.getPersistentData().m_128347_("skill_domain", selectedCt);
            player.getPersistentData().m_128347_("jjces_domain_skill_domain", selectedCt);
            player.getPersistentData().m_128405_("jjces_domain_quickcast_guard", 80);
        }
        syncJjcVars(vars, player);
        return true;
    }

    public static boolean handleForcedDomainQuickcastSelectorRefresh(ServerPlayer player) {
        return handleForcedQuickcastSelectorRefresh(player);
    }

    /**
     * Converts old/new RPG move keys to JJC's current-technique selector slot.
     * New keys are "techniqueBase:nativeSlot"; returns -1 for unparsable keys.
     */
    private static int quickcastSlotFromMoveKey(String moveKey) {
        if (moveKey == null || moveKey.isBlank()) return -1;
        int colon = moveKey.indexOf(':');
        try {
            if (colon >= 0 && colon + 1 < moveKey.length()) {
                return Integer.parseInt(moveKey.substring(colon + 1));
            }
            int value = Integer.parseInt(moveKey.trim());
            if (value < 4200 || value > 4210) {
                return value >= 100 ? value % 100 : value;
            }
            return value - 4200; // old RPG move key 4201 -> native slot 1
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    // Physical-only selector handling is disabled; always returns false.
    public static boolean handlePhysicalOnlyJjcSelector(ServerPlayer player) {
        return false;
    }

    private static boolean isJjcAttackInputOrTechniqueActive(ServerPlayer player) {
        if (player == null) return false;
        if (player.getPersistentData().m_128471_("PRESS_Z")) return true;
        if (player.getPersistentData().m_128471_("jjces_rpg_holding_quickcast")) return true;
        try {
            for (MobEffectInstance instance : player.m_21220_()) {
                ResourceLocation id = BuiltInRegistries.f_256974_.m_7981_(instance.m_19544_());
                if (id != null && id.toString().equals("jujutsucraft:cursed_technique")) return true;
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // No-ops; they never alter native JJC selector state.
    public static void forcePhysicalAttackPathPreservingNativeSelection(ServerPlayer player) { }
    public static void recordPhysicalSelectorBeforeNativeChange(ServerPlayer player) { }

    public static void cycleMainPhysicalSelector(ServerPlayer player, int direction) {
        // No-op.
    }

    public static void clampMainSelectorAfterJjcChange(ServerPlayer player) {
        // No-op.
    }

    private static void rememberNativePhysicalSelection(ServerPlayer player, Object vars) {
        if (player == null || vars == null) return;
        int nativeSlot = nativePhysicalSlotFromState(player, vars);
        player.getPersistentData().m_128405_("jjces_last_physical_native_slot", nativeSlot);
        player.getPersistentData().m_128405_("jjces_last_physical_slot", nativeSlot + 1);
    }

}
