package com.jaldedor.jjceffectsuppressor.rpg;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class RPGController {
    public record MoveNode(String key, int slot, String name, String role, int cost, String requires, int tier) {}
    private RPGController() {}

    public record KitInfo(String id, String displayName, int base, String race, String archetype, String lore, String playstyle) {
        public String description() { return playstyle; }
    }
    public record JISkillNode(String id, String branch, String name, String description, int maxLevel, int cost, String requires, String effect) {}

    public static final List<JISkillNode> JI_SKILL_NODES = List.of(
            new JISkillNode("health_awaken", "Health", "Health Awaken", "Unlocks the defensive branch and makes survivability a real skill-tree path.", 1, 2, "", "skill:health_awaken"),
            new JISkillNode("health_increase", "Health", "Health Increase", "Raises guard capacity and slightly reduces guard damage taken.", 5, 2, "health_awaken", "skillstat:health"),
            new JISkillNode("guard_reinforcement", "Health", "Guard Reinforcement", "Raises guard capacity further for block-focused sorcerers.", 5, 3, "health_increase", "skillstat:guard_reinforcement"),
            new JISkillNode("parry_focus", "Health", "Parry Focus", "Widens the perfect-parry window and improves defensive timing rewards.", 5, 3, "health_awaken", "skillstat:parry_focus"),
            new JISkillNode("slow_rct", "Health", "Slow RCT", "Unlocks Reverse Cursed Technique through the tree, not the old residue button.", 1, 12, "health_awaken", "skill:rct"),
            new JISkillNode("rct_refinement_node", "Health", "RCT Refinement", "Raises RCT refinement through the tree.", 3, 8, "slow_rct", "rct:refine"),
            new JISkillNode("burst_rct", "Health", "Burst RCT", "Unlocks RCT 2 from the Health branch.", 1, 25, "rct_refinement_node", "skill:rct2"),

            new JISkillNode("focus_awaken", "Focus", "Focus Awaken", "Unlocks the Focus branch for parry flow, Black Flash, and combat rhythm.", 1, 2, "", "skill:focus_awaken"),
            new JISkillNode("focus_increase", "Focus", "Focus Increase", "Improves parry refund and cooldown-flow effects.", 5, 2, "focus_awaken", "skillstat:focus"),
            new JISkillNode("black_flash_proficiency", "Focus", "Black Flash Proficiency", "Improves Black Flash/clean-hit reward scaling in the combat layer.", 5, 3, "focus_awaken", "skillstat:black_flash_proficiency"),
            new JISkillNode("parry_ce_refund", "Focus", "Parry CE Refund", "Perfect parries restore a small amount of cursed energy.", 5, 3, "focus_increase", "skillstat:parry_ce"),
            new JISkillNode("cooldown_flow", "Focus", "Cooldown Flow", "Perfect parries reduce individual move cooldowns more strongly.", 5, 4, "focus_increase", "skillstat:cooldown_flow"),
            new JISkillNode("lock_in", "Focus", "Lock In", "Marks a stronger focus-state path for later Black Flash chains.", 1, 20, "black_flash_proficiency", "skill:lock_in"),
            new JISkillNode("sparks_of_black", "Focus", "The Sparks of Black", "End-node Black Flash specialization; build-defining and expensive.", 1, 45, "lock_in", "skill:sparks_of_black"),

            new JISkillNode("technique_awaken", "Technique", "Technique Awaken", "Unlocks cursed-energy manipulation progression.", 1, 2, "", "skill:technique_awaken"),
            new JISkillNode("ce_capacity", "Technique", "CE Capacity", "Raises maximum cursed energy toward the 6000 cap.", 15, 2, "technique_awaken", "ce:capacity"),
            new JISkillNode("ce_output", "Technique", "CE Output", "Directly increases CT damage/output scaling.", 10, 3, "technique_awaken", "ce:output"),
            new JISkillNode("ce_efficiency", "Technique", "CE Efficiency", "Directly lowers CT move costs.", 10, 3, "ce_output", "ce:efficiency"),
            new JISkillNode("ce_recovery", "Technique", "CE Recovery", "Directly adds passive cursed-energy regeneration.", 10, 3, "technique_awaken", "ce:recovery"),
            new JISkillNode("ce_control", "Technique", "CE Control", "Directly improves domain-style cost control and unlock conditions.", 10, 3, "technique_awaken", "ce:control"),
            new JISkillNode("simple_domain_node", "Technique", "Simple Domain", "Unlocks Simple Domain from the Technique tree.", 1, 16, "ce_control", "skill:simple_domain"),
            new JISkillNode("barrier_mastery", "Technique", "Barrier Mastery", "Raises Domain Refinement and strengthens domain-clash progression.", 5, 6, "simple_domain_node", "domain:refine"),
            new JISkillNode("chanting", "Technique", "Chanting", "Late-game CT empowerment flag for future chant mechanics.", 1, 20, "ce_output", "skill:chanting"),

            new JISkillNode("body_awaken", "Body", "Body Control", "Non-damaging movement/body progression placeholder. Native Attack/Barrage moves are disabled.", 1, 2, "", "skill:body_awaken"),
            new JISkillNode("footwork", "Body", "Footwork", "Movement-control placeholder. Does not modify M1 damage, attack speed, knockback, or JJC physical moves.", 1, 2, "body_awaken", "skill:footwork"),
            new JISkillNode("recovery_step", "Body", "Recovery Step", "Utility placeholder for future non-damage movement progression.", 1, 4, "footwork", "skill:recovery_step"),
            new JISkillNode("combat_rhythm", "Body", "Combat Rhythm", "Timing placeholder. Does not unlock Attack or Barrage Attack; Knockback Attack stays as a universal utility move.", 1, 6, "recovery_step", "skill:combat_rhythm"),
            new JISkillNode("body_mastery", "Body", "Body Mastery", "End-node placeholder with no M1 stat scaling.", 1, 18, "combat_rhythm", "skill:body_mastery"),

            new JISkillNode("innate_awaken", "Innates", "Innate Awaken", "Unlocks innate-technique progression for your chosen CT.", 1, 2, "", "skill:innate_awaken"),
            new JISkillNode("innate_move_1", "Innates", "Basic Technique", "Unlocks your first tier of CT moves for binding.", 1, 4, "innate_awaken", "unlock_tier:2"),
            new JISkillNode("innate_move_2", "Innates", "Second Technique", "Unlocks the next tier of CT moves once prerequisites are met.", 1, 6, "innate_move_1", "unlock_tier:3"),
            new JISkillNode("innate_mastery", "Innates", "Innate Mastery", "Raises Technique Mastery for your selected CT.", 10, 3, "innate_move_2", "mastery:technique"),
            new JISkillNode("innate_move_3", "Innates", "Advanced Technique", "Unlocks advanced CT moves for your kit.", 1, 12, "innate_mastery", "unlock_tier:4"),
            new JISkillNode("move_mastery", "Innates", "Move Mastery", "Adds global CT move mastery damage scaling.", 5, 5, "innate_mastery", "skillstat:move_mastery"),
            new JISkillNode("maximum_path", "Innates", "Maximum Path", "Unlocks ultimate/Maximum Technique tier moves.", 1, 22, "move_mastery", "unlock_tier:5"),
            new JISkillNode("special_grade_technique", "Innates", "Special Grade Technique", "Unlocks the highest non-domain CT tier for your kit.", 1, 35, "maximum_path", "unlock_tier:6"),
            new JISkillNode("domain_path", "Innates", "Domain Path", "Connects innate mastery to Domain Expansion progression.", 1, 30, "innate_mastery", "skill:domain_path"),
            new JISkillNode("domain_expansion_node", "Innates", "Domain Expansion", "Unlocks Domain Expansion after refinement/control requirements are met.", 1, 60, "domain_path", "skill:domain_expansion")
    );

    public static JISkillNode jiSkillNodeById(String id) {
        if (id == null) return null;
        for (JISkillNode node : JI_SKILL_NODES) if (node.id().equals(id)) return node;
        return null;
    }

    public static boolean jiPrereqMet(ServerPlayer player, JISkillNode node) {
        if (node == null) return false;
        String req = node.requires();
        if (req == null || req.isBlank()) return true;
        return RPGData.jiNodeLevel(player, req) >= 1;
    }

    public static int jiNodeCost(ServerPlayer player, JISkillNode node) {
        if (node == null) return 0;
        int current = RPGData.jiNodeLevel(player, node.id());
        if (current >= node.maxLevel()) return 0;
        return Math.max(1, node.cost()) * (current + 1);
    }

    public static int innateUnlockedTier(ServerPlayer player) {
        int tier = 1;
        if (RPGData.jiNodeLevel(player, "innate_move_1") > 0) tier = Math.max(tier, 2);
        if (RPGData.jiNodeLevel(player, "innate_move_2") > 0) tier = Math.max(tier, 3);
        if (RPGData.jiNodeLevel(player, "innate_move_3") > 0) tier = Math.max(tier, 4);
        if (RPGData.jiNodeLevel(player, "maximum_path") > 0) tier = Math.max(tier, 5);
        if (RPGData.jiNodeLevel(player, "special_grade_technique") > 0) tier = Math.max(tier, 6);
        return tier;
    }

    public static boolean isMoveUnlockedBySkillTree(ServerPlayer player, String moveKey) {
        if (RPGData.isRemovedCoreCombatMove(moveKey) || isRemovedPhysicalCoreMoveKey(moveKey)) return false;
        if (RPGData.isKnockbackAttackMove(moveKey) || isKnockbackPhysicalMoveKey(moveKey)) return true;
        if (isDomainMoveKey(player, moveKey)) return RPGData.hasSkill(player, "domain_expansion");
        MoveNode node = findNode(player, moveKey);
        return isMoveNodeUnlockedBySkillTree(player, node);
    }

    public static boolean isMoveNodeUnlockedBySkillTree(ServerPlayer player, MoveNode node) {
        if (node == null) return false;
        return innateUnlockedTier(player) >= node.tier() && movePrereqMetBySkillTree(player, node);
    }

    public static boolean movePrereqMetBySkillTree(ServerPlayer player, MoveNode node) {
        if (node == null || node.requires() == null || node.requires().isBlank()) return true;
        if (isRootStarterPrereq(player, node.requires())) return true;
        MoveNode req = findNode(player, node.requires());
        return req != null && isMoveNodeUnlockedBySkillTree(player, req);
    }

    public static void legacyProgressionRedirect(ServerPlayer player) {
        player.m_213846_(Component.m_237113_("V126: progression now comes from the Skill Tree. Open the RPG menu, use Skill Tree branches, then use Innate Bindings only to bind unlocked moves."));
    }

    public static void upgradeJujutsuInfiniteNode(ServerPlayer player, String nodeId) {
        JISkillNode node = jiSkillNodeById(nodeId);
        if (node == null) { player.m_213846_(Component.m_237113_("Unknown skill-tree node.")); return; }
        int current = RPGData.jiNodeLevel(player, node.id());
        if (current >= node.maxLevel()) { player.m_213846_(Component.m_237113_(node.name() + " is already maxed.")); return; }
        if (!jiPrereqMet(player, node)) {
            JISkillNode req = jiSkillNodeById(node.requires());
            player.m_213846_(Component.m_237113_("Unlock/max " + (req == null ? "the previous node" : req.name()) + " first."));
            return;
        }
        if (node.id().equals("domain_expansion_node") && RPGData.domainRefinement(player) < 3 && RPGData.domainControlLevel(player) < 6) {
            player.m_213846_(Component.m_237113_("Domain Expansion requires Barrier Mastery/Domain Refinement 3 or CE Control 6."));
            return;
        }
        int cost = jiNodeCost(player, node);
        if (!RPGData.spendStatPoints(player, cost)) { player.m_213846_(Component.m_237113_("Need " + cost + " Stat Points for " + node.name() + ".")); return; }
        RPGData.setJiNodeLevel(player, node.id(), current + 1, node.maxLevel());
        applyJujutsuInfiniteNodeEffect(player, node);
        player.m_213846_(Component.m_237113_(node.name() + " upgraded to " + (current + 1) + "/" + node.maxLevel() + "."));
    }

    private static void applyJujutsuInfiniteNodeEffect(ServerPlayer player, JISkillNode node) {
        String effect = node.effect() == null ? "" : node.effect();
        if (effect.startsWith("skill:")) {
            String skill = effect.substring("skill:".length());
            RPGData.unlockSkill(player, skill);
            if (skill.equals("domain_expansion")) grantJjcAdvancement(player, "jujutsucraft:mastery_domain_expansion");
            if (skill.equals("simple_domain")) grantJjcAdvancement(player, "jujutsucraft:mastery_simple_domain");
        } else if (effect.startsWith("ce:")) {
            String stat = effect.substring("ce:".length());
            if (stat.equals("capacity")) RPGData.setCeCap(player, Math.min(6000, RPGData.ceCap(player) + 400));
            else if (stat.equals("output")) RPGData.setCoreStat(player, "output", RPGData.coreStat(player, "output") + 1);
            else if (stat.equals("efficiency")) RPGData.setCoreStat(player, "efficiency", RPGData.coreStat(player, "efficiency") + 1);
            else if (stat.equals("recovery")) RPGData.setCoreStat(player, "recovery", RPGData.coreStat(player, "recovery") + 1);
            else if (stat.equals("control")) RPGData.setCoreStat(player, "control", RPGData.coreStat(player, "control") + 1);
        } else if (effect.equals("mastery:technique")) {
            RPGData.addTechniqueMastery(player, 1);
        } else if (effect.equals("domain:refine")) {
            RPGData.setDomainRefinement(player, RPGData.domainRefinement(player) + 1);
        } else if (effect.equals("rct:refine")) {
            RPGData.setRctRefinement(player, RPGData.rctRefinement(player) + 1);
        } else if (effect.startsWith("unlock_tier:")) {
            RPGData.setSkillStatLevel(player, "innate_unlock_tier", innateUnlockedTier(player), 6);
        } else if (effect.startsWith("skillstat:")) {
            String stat = effect.substring("skillstat:".length());
            RPGData.setSkillStatLevel(player, stat, RPGData.skillStatLevel(player, stat) + 1, Math.max(1, node.maxLevel()));
        }
    }

}
