/*
 * Runs the server side of an RPG layer on top of JJC: each player picks a race and then one innate
 * technique (kit) per world. Grades, RCT and domain skills come from the share of vanilla
 * advancements done plus skill-tree purchases, and moves of the chosen kit are gated by tier,
 * bound to keys and quick-cast. RPG stats live in RPGData, flags and countdown timers live in
 * persistent player NBT, and JJC's player-variable object is reached only by reflection through
 * getVars, the get/set helpers and syncJjcVars. Forge events for login, clone, respawn, dimension
 * change, advancement earn, deaths and player ticks rerun applyVanillaAdvancementProgression and
 * the kit reapply path. The tick handler counts the NBT timers down, resends the menu refresh
 * packet on schedule and sweeps starter items, while commands and public entry points such as
 * chooseRace, chooseKit, upgradeJujutsuInfiniteNode and the bind methods change the state.
 */
package com.jaldedor.jjceffectsuppressor.rpg;

import com.jaldedor.jjceffectsuppressor.CombatController;
import com.jaldedor.jjceffectsuppressor.SixEyesSuppressor;
import com.jaldedor.jjceffectsuppressor.StarterItemCleanup;
import com.jaldedor.jjceffectsuppressor.network.RpgMenuActionPacket;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.ChatFormatting;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * The RPG layer on the server: race and innate technique choice, grades and skills from
 * advancements, the skill tree, move binding and quick-cast, the /jjcrpg commands, and
 * reading and setting JujutsuCraft's player variables by reflection, the physical technique
 * selection among them.
 */
public final class RPGController {
    /**
     * One bindable move of the current kit. key is "base:slot" (for example "200:15"), except the
     * shared Knockback node, whose key is "4202". requires holds another move key or is blank,
     * tier is compared with innateUnlockedTier, and cost is what moveCostForKey reports for the
     * move.
     */
    public record MoveNode(String key, int slot, String name, String role, int cost, String requires, int tier) {}
    private RPGController() {}

    /**
     * An innate technique a player can claim. id is the value RPGData stores and
     * selectProcedureCandidates switches on. base is a technique code whose hundredth becomes
     * PlayerCurseTechnique (900 becomes 9.0, -100 becomes -1.0). race is compared with the
     * player's race by isKitAllowedForRace. description() returns the playstyle text, not the
     * lore.
     */
    public record KitInfo(String id, String displayName, int base, String race, String archetype, String lore, String playstyle) {
        public String description() { return playstyle; }
    }
    /**
     * A skill-tree node. requires names another node id, and a blank value marks a branch root.
     * maxLevel caps repeated purchases, cost is the per-level base used by jiNodeCost, and effect
     * is a prefixed string such as "skill:rct" or "ce:capacity" that
     * applyJujutsuInfiniteNodeEffect dispatches on.
     */
    public record JISkillNode(String id, String branch, String name, String description, int maxLevel, int cost, String requires, String effect) {}

    /**
     * The whole tree, in five branches. Lookups scan the list in order, so ids must stay unique
     * for jiSkillNodeById, and each requires value must match an id here or jiPrereqMet reads
     * level 0 for it. Several ids are also read by name elsewhere: the innate_move_*, maximum_path
     * and special_grade_technique nodes in innateUnlockedTier, and slow_rct, burst_rct,
     * rct_refinement_node, simple_domain_node and domain_expansion_node in
     * applyVanillaAdvancementProgression, so renaming them changes progression.
     */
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

    /**
     * A linear scan by exact id. A null or unknown id gives null, which upgradeJujutsuInfiniteNode
     * reports to the player as an unknown node.
     */
    public static JISkillNode jiSkillNodeById(String id) {
        if (id == null) return null;
        for (JISkillNode node : JI_SKILL_NODES) if (node.id().equals(id)) return node;
        return null;
    }

    /**
     * A node can be bought once its single prerequisite has at least one level; it does not have
     * to be maxed. A root node with a blank requires is always open. Example: parry_focus opens as
     * soon as health_awaken reaches level 1.
     */
    public static boolean jiPrereqMet(ServerPlayer player, JISkillNode node) {
        if (node == null) return false;
        String req = node.requires();
        if (req == null || req.isBlank()) return true;
        return RPGData.jiNodeLevel(player, req) >= 1;
    }

    /**
     * The price of the next level grows linearly: cost times (current level + 1), with cost
     * floored at 1. Example: ce_capacity (cost 2) at level 3 costs 2 × 4 = 8 points for level 4. A
     * maxed node or a null node prices at 0.
     */
    public static int jiNodeCost(ServerPlayer player, JISkillNode node) {
        if (node == null) return 0;
        int current = RPGData.jiNodeLevel(player, node.id());
        if (current >= node.maxLevel()) return 0;
        return Math.max(1, node.cost()) * (current + 1);
    }

    /**
     * The highest move tier the Innates branch has opened. It starts at 1 with nothing bought.
     * Each purchased node raises the floor on its own and the result is the maximum reached, so
     * special_grade_technique alone yields 6 whatever the lower nodes show.
     */
    public static int innateUnlockedTier(ServerPlayer player) {
        int tier = 1;
        if (RPGData.jiNodeLevel(player, "innate_move_1") > 0) tier = Math.max(tier, 2);
        if (RPGData.jiNodeLevel(player, "innate_move_2") > 0) tier = Math.max(tier, 3);
        if (RPGData.jiNodeLevel(player, "innate_move_3") > 0) tier = Math.max(tier, 4);
        if (RPGData.jiNodeLevel(player, "maximum_path") > 0) tier = Math.max(tier, 5);
        if (RPGData.jiNodeLevel(player, "special_grade_technique") > 0) tier = Math.max(tier, 6);
        return tier;
    }

    /**
     * The order of checks matters. Disabled physical keys are refused before the Knockback test,
     * Knockback is open to everyone, and the domain key is gated by the domain_expansion skill
     * rather than by a node tier. Only then is the key looked up in the current kit, and a key
     * that is not in the kit returns false.
     */
    public static boolean isMoveUnlockedBySkillTree(ServerPlayer player, String moveKey) {
        if (RPGData.isRemovedCoreCombatMove(moveKey) || isRemovedPhysicalCoreMoveKey(moveKey)) return false;
        if (RPGData.isKnockbackAttackMove(moveKey) || isKnockbackPhysicalMoveKey(moveKey)) return true;
        if (isDomainMoveKey(player, moveKey)) return RPGData.hasSkill(player, "domain_expansion");
        MoveNode node = findNode(player, moveKey);
        return isMoveNodeUnlockedBySkillTree(player, node);
    }

    /**
     * A kit move is open when the innate tier reaches the move's tier and its prerequisite chain
     * is open too. Example: Hollow Purple (tier 5) needs tier 5 plus Reversal: Red (tier 3), which
     * needs Lapse: Blue (tier 2), whose requirement "200:1" is a root starter.
     */
    public static boolean isMoveNodeUnlockedBySkillTree(ServerPlayer player, MoveNode node) {
        if (node == null) return false;
        return innateUnlockedTier(player) >= node.tier() && movePrereqMetBySkillTree(player, node);
    }

    /**
     * Walks the requires chain by recursing through isMoveNodeUnlockedBySkillTree. A blank
     * requirement, or slot 1 of the current technique, ends the walk as met. A requirement that
     * names no node of the current kit makes the move fail.
     */
    public static boolean movePrereqMetBySkillTree(ServerPlayer player, MoveNode node) {
        if (node == null || node.requires() == null || node.requires().isBlank()) return true;
        if (isRootStarterPrereq(player, node.requires())) return true;
        MoveNode req = findNode(player, node.requires());
        return req != null && isMoveNodeUnlockedBySkillTree(player, req);
    }

    /**
     * The shared reply for the older upgrade commands (unlockCurrent, upgradeCeCap,
     * upgradeRefinement, upgradeCeCoreStat and the rest), none of which change stats any more.
     */
    public static void legacyProgressionRedirect(ServerPlayer player) {
        player.m_213846_(Component.m_237113_("V126: progression now comes from the Skill Tree. Open the RPG menu, use Skill Tree branches, then use Innate Bindings only to bind unlocked moves."));
    }

    /**
     * Buys one level of a node. The checks run in this order: known node, not maxed, prerequisite
     * met, the Domain Expansion gate, then the stat points are spent. The level is written and the
     * effect applied only after spendStatPoints succeeds, so a failed check leaves points and
     * levels untouched.
     */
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
        // Domain Expansion is blocked only when both gates fail, so Domain Refinement 3 or CE
        // Control 6 alone is enough. Example: refinement 2 with control 6 passes; refinement 2
        // with control 5 is refused.
        if (node.id().equals("domain_expansion_node") && RPGData.domainRefinement(player) < 3 && RPGData.domainControlLevel(player) < 6) {
            player.m_213846_(Component.m_237113_("Domain Expansion requires Barrier Mastery/Domain Refinement 3 or CE Control 6."));
            return;
        }
        // The cost is read while the old level is still stored, so it prices level current + 1.
        int cost = jiNodeCost(player, node);
        if (!RPGData.spendStatPoints(player, cost)) { player.m_213846_(Component.m_237113_("Need " + cost + " Stat Points for " + node.name() + ".")); return; }
        // The new level is written before the effect runs, so an effect that reads node levels
        // sees the purchase already. The unlock_tier effect depends on this when it recomputes
        // innateUnlockedTier.
        RPGData.setJiNodeLevel(player, node.id(), current + 1, node.maxLevel());
        applyJujutsuInfiniteNodeEffect(player, node);
        player.m_213846_(Component.m_237113_(node.name() + " upgraded to " + (current + 1) + "/" + node.maxLevel() + "."));
    }

    /**
     * Turns the node's effect string into one stat change for each purchased level. The first
     * matching prefix wins, and an unknown or empty effect does nothing. Most effects add 1 per
     * level; capacity adds 400 CE instead.
     */
    private static void applyJujutsuInfiniteNodeEffect(ServerPlayer player, JISkillNode node) {
        String effect = node.effect() == null ? "" : node.effect();
        if (effect.startsWith("skill:")) {
            String skill = effect.substring("skill:".length());
            RPGData.unlockSkill(player, skill);
            // Buying the domain or simple-domain skill also grants the matching JJC mastery
            // advancement by its full id.
            if (skill.equals("domain_expansion")) grantJjcAdvancement(player, "jujutsucraft:mastery_domain_expansion");
            if (skill.equals("simple_domain")) grantJjcAdvancement(player, "jujutsucraft:mastery_simple_domain");
        } else if (effect.startsWith("ce:")) {
            String stat = effect.substring("ce:".length());
            // Example: a cap of 1200 becomes 1600, unless 1600 is above RPGData.CE_CAP_MAX, in
            // which case CE_CAP_MAX is stored.
            if (stat.equals("capacity")) RPGData.setCeCap(player, Math.min(RPGData.CE_CAP_MAX, RPGData.ceCap(player) + 400));
            else if (stat.equals("output")) RPGData.setCoreStat(player, "output", RPGData.coreStat(player, "output") + 1);
            else if (stat.equals("efficiency")) RPGData.setCoreStat(player, "efficiency", RPGData.coreStat(player, "efficiency") + 1);
            else if (stat.equals("recovery")) RPGData.setCoreStat(player, "recovery", RPGData.coreStat(player, "recovery") + 1);
            else if (stat.equals("control")) RPGData.setCoreStat(player, "control", RPGData.coreStat(player, "control") + 1);
        } else if (effect.equals("mastery:technique")) {
            RPGData.addTechniqueMastery(player, 1);
        } else if (effect.equals("domain:refine")) {
            // Domain and RCT refinement each grow by one per level here.
            // applyVanillaAdvancementProgression later rebuilds RCT refinement from rctLevel plus
            // the rct_refinement_node level, so that sum is the value that lasts.
            RPGData.setDomainRefinement(player, RPGData.domainRefinement(player) + 1);
        } else if (effect.equals("rct:refine")) {
            RPGData.setRctRefinement(player, RPGData.rctRefinement(player) + 1);
        } else if (effect.startsWith("unlock_tier:")) {
            // The tier number after the colon is not parsed. innateUnlockedTier is recomputed from
            // all node levels and stored under innate_unlock_tier with a cap of 6.
            RPGData.setSkillStatLevel(player, "innate_unlock_tier", innateUnlockedTier(player), 6);
        } else if (effect.startsWith("skillstat:")) {
            String stat = effect.substring("skillstat:".length());
            // Each skillstat purchase adds 1, capped at the node's maxLevel (never below 1).
            RPGData.setSkillStatLevel(player, stat, RPGData.skillStatLevel(player, stat) + 1, Math.max(1, node.maxLevel()));
        }
    }



    /**
     * All claimable kits. The bases here are all distinct, which kitByBase relies on because it
     * returns the first match. Only kits with race "Curse" are open to Curse players, and only the
     * rest are open to everyone else.
     */
    public static final List<KitInfo> AVAILABLE_KITS = List.of(
            new KitInfo("star_rage", "Star Rage", 900, "Human", "Brawler", "A body becomes a falling star when cursed mass gathers around it. Every step feels heavier, every strike lands like a buried anvil, and Garuda turns the battlefield into a collision course.", "Melee-main bruiser. Build mass, command Garuda, force trades, and win through heavy close-range pressure."),
            new KitInfo("heavenly_restriction", "Heavenly Restriction", -100, "Human", "Brawler", "Cursed energy is carved away until only the body remains. No spell, no chant, no mercy—just speed, timing, and strength sharpened past human limits.", "Pure physical duelist. Keeps melee tools, scales with grade, and wins through movement, spacing, and weapon pressure."),
            new KitInfo("ratio", "Ratio", 1300, "Human", "Brawler", "A hidden line divides the target into a perfect weakness. The technique rewards clean execution, turning one measured strike into a cruel calculation.", "Precision melee punish kit. Mark openings, commit to weapon hits, and punish predictable movement."),
            new KitInfo("boogie_woogie", "Boogie Woogie", 2000, "Human", "Brawler", "A clap turns distance into a lie. Friend, foe, and object trade places before anyone can trust where the fight actually is.", "Swap brawler. Create confusion, scramble spacing, and turn melee trades into mix-ups."),
            new KitInfo("divergent_fist", "Divergent Fist", 2100, "Human", "Brawler", "The first impact lands in flesh; the second arrives late, like cursed thunder chasing the punch. Simple, brutal, and hard to ignore.", "Aggressive brawler. Stay close, chain pressure, and use delayed impact to force respect."),
            new KitInfo("projection", "Projection Sorcery", 1900, "Human", "Brawler", "Movement is cut into frames and failure is punished by stillness. The user fights like a flickering animation nobody else can follow.", "Speed duelist. Use burst routes, avoidance, and timing to open melee windows."),
            new KitInfo("new_shadow_style", "New Shadow Style", 3100, "Human", "Brawler", "A quiet sword school made for surviving monsters. Its circle is small, its patience is sharp, and its blade moves when the enemy overextends.", "Defensive swordsman. Use simple-domain style control and counters to survive stronger kits."),

            new KitInfo("shrine", "Malevolent Shrine", 100, "Human", "Striker", "Invisible cuts sweep across the world like a butcher's altar made into a battlefield. When the shrine opens, even the air feels sharpened.", "Slash striker. Use Dismantle to pressure, Cleave to punish close range, and Furnace as the slow cash-out."),
            new KitInfo("choso", "Blood Manipulation", 1000, "Curse", "Striker", "Blood becomes wire, spear, shield, and bomb. The user bleeds into the fight, shaping every drop into pressure.", "Technical striker. Chip, set Convergence, then punish with Piercing Blood or Supernova."),
            new KitInfo("disaster_flames", "Disaster Flames", 400, "Curse", "Striker", "The curse of the volcano turns silence into heat. Stone glows, air burns, and every escape route starts to feel like a furnace door.", "Fire pressure kit. Deny space with flames and land heavy, telegraphed punish moves."),
            new KitInfo("ryu", "Granite Blast", 1200, "Human", "Striker", "Raw cursed output condenses into cannon fire. There is little trickery here—just a blast strong enough to make blocking feel foolish.", "Output striker. Slow, readable, but threatening beams and heavy ranged punishment."),
            new KitInfo("mythical_beast_amber", "Mythical Beast Amber", 3000, "Human", "Striker", "The body is rewired into a storm. Lightning answers every movement, but the gift burns hot enough to become its own timer.", "Temporary power striker. Create a strong pressure window and finish before the cost catches up."),
            new KitInfo("black_bird_manipulation", "Black Bird Manipulation", 1100, "Human", "Striker", "A tiny life becomes a cursed missile. The sky itself becomes suspicious when every crow might be a sacrifice.", "Single-command burst kit. Force the enemy to respect Bird Strike timing and angles."),
            new KitInfo("crystal_formation", "Crystal Formation", 4700, "Curse", "Striker", "Cursed crystal grows like teeth from the earth, turning pressure into shards, bombs, and glittering traps.", "Projectile striker. Layer crystal shots and punish predictable approaches with delayed bursts."),
            new KitInfo("stone_formation", "Stone Formation", 3200, "Curse", "Striker", "The ground remembers violence. Stone hands and spears rise where the enemy thought their footing was safe.", "Grounded punish kit. Strong against linear movement and forced paths."),

            new KitInfo("limitless", "Limitless", 200, "Human", "Controller", "Distance is folded into a private law. Blue drags, Red rejects, and Purple punishes anyone who forgets space belongs to the user.", "Spacing controller. Pull enemies into melee, reset bad trades, defend with Infinity, and punish hard reads."),
            new KitInfo("cursed_speech", "Cursed Speech", 300, "Human", "Controller", "Words leave the mouth carrying weight. A command can lock bone, crush breath, or make the body betray its owner.", "Control kit. Low direct damage, strong roots, forced movement, and punish windows."),
            new KitInfo("sky_manipulation", "Sky Manipulation", 3800, "Human", "Controller", "The sky becomes a sheet that can be grabbed and broken. Angles bend, attacks slide away, and empty air turns sharp.", "Counter-control kit. Distort approaches, punish close mistakes, and control weird angles."),
            new KitInfo("antigravity", "Antigravity System", 4100, "Human", "Controller", "Weight becomes optional until it returns all at once. Enemies float, panic, then meet the ground like a verdict.", "Float-and-slam controller. Make movement unsafe and convert control into burst."),
            new KitInfo("ice_formation", "Ice Formation", 2400, "Curse", "Controller", "Cold cursed energy creeps across motion itself. Steps slow, breath fogs, and the finishing blow waits inside the frost.", "Root/slow controller. Deny movement, set delayed ice, and punish trapped targets."),
            new KitInfo("disaster_tides", "Disaster Tides", 800, "Curse", "Controller", "Deep water pressure follows the user onto land. Fish shadows circle, currents shove, and the arena starts moving against the enemy.", "Water/swarm controller. Control space with tides and fish pressure rather than raw burst."),
            new KitInfo("plant_manipulation", "Plant Manipulation", 1400, "Curse", "Controller", "Roots split stone and branches bloom where blood should be. The battlefield becomes a hungry forest.", "Snare controller. Trap movement, punish roots, and build toward Flower Offering."),
            new KitInfo("cockroach_manipulation", "Cockroach Manipulation", 2300, "Curse", "Controller", "A crawling tide ruins clean spacing. The swarm is weak alone, but panic makes every path worse.", "Disruption controller. Use swarm pressure and area denial to make melee unsafe."),

            new KitInfo("ten_shadows", "Ten Shadows", 600, "Human", "Summoner", "Shadows open like kennels beneath the feet. Each shikigami is a different answer, and mastery is knowing which shadow to call.", "Summon manager. Use shikigami to screen, body-block, zone, and scale pressure with grade."),
            new KitInfo("copy", "Copy", 500, "Human", "Summoner", "A bound curse carries stolen possibilities. The sword starts the fight; Rika makes the enemy answer for ignoring it.", "Adaptive conjurer. Fight with sword pressure, Rika peel, copied tools, and a linear ultimate punish."),
            new KitInfo("geto", "Cursed Spirit Manipulation", 1800, "Human", "Summoner", "Defeated curses do not rest; they are stored, released, and spent. Every victory becomes another shape in the user's arsenal.", "Setup summoner. Manage curse bodies, create pressure, then cash out with Uzumaki."),
            new KitInfo("dhruv_shikigami", "Orbiting Shikigami", 3700, "Human", "Summoner", "Shikigami carve invisible territory as they move. Cross the wrong path and space itself becomes the trap.", "Zone-control conjurer. Weak summons create dangerous routes and punish careless movement."),
            new KitInfo("cursed_corpses", "Cursed Corpses", 3300, "Human", "Summoner", "Artificial bodies wake under command, hollow but loyal. Numbers become pressure, and pressure becomes the opening.", "Command summoner. Use corpses to harass, screen, and punish distracted enemies."),
            new KitInfo("mahito", "Idle Transfiguration", 1500, "Curse", "Specialist", "The soul is clay under the hand. Bodies twist, helpers are made from horror, and one touch can turn confidence into panic.", "Technical disruptor. Use transfigured pressure and close touch-punishes to destabilize fights."),
            new KitInfo("idle_death_gamble", "Idle Death Gamble", 2900, "Human", "Specialist", "Luck becomes machinery. The train doors open, the music starts, and survival is a bet placed against the rules.", "Gamble specialist. Survive until probability swings and jackpot turns the fight around."),
            new KitInfo("judgeman", "Judgeman", 2700, "Human", "Specialist", "Combat becomes a courtroom and the enemy becomes evidence. The strike matters, but the verdict can matter more.", "Rule specialist. Force sentencing, exploit verdict states, and punish careless opponents."),
            new KitInfo("construction", "Construction", 3900, "Human", "Specialist", "Matter obeys an expensive imagination. Liquid metal, shaped weapons, and impossible geometry threaten anyone who waits too long.", "Creation specialist. Zone with constructs and threaten Perfect Sphere as a high-commitment finisher."),
            new KitInfo("contractual_recreation", "Contractual Re-Creation", 4400, "Human", "Specialist", "A receipt becomes a contract with reality. What was bought once can be demanded again with cursed interest.", "Object setup specialist. Recreate heavy objects, force movement, and punish trapped targets."),

            new KitInfo("jacobs_ladder", "Jacob's Ladder", 5000, "Human", "Striker", "A holy technique turned against curses. Light descends in a rung of judgment, and cursed energy unravels where it lands.", "Anti-curse striker. Punish cursed-technique users and zone with descending light."),
            new KitInfo("explode_air", "Explode Air", 5010, "Human", "Striker", "Air itself is primed like a fuse. A snap of intent turns empty space into a detonation nobody saw coming.", "Trap striker. Prime the air, force movement, and punish predictable approaches with blasts."),
            new KitInfo("shikigami_ino", "Shikigami Summon", 5020, "Human", "Summoner", "Borrowed shikigami answer a steady hand. Not the strongest bond, but a reliable one built on discipline.", "Support summoner. Screen with shikigami and trade steadily rather than bursting."),
            new KitInfo("boxing", "Cursed Energy Boxing", 5030, "Human", "Brawler", "Every punch is wrapped in cursed output. No technique, just fists refined into a language of pressure.", "Pure boxer. Close distance, chain hooks, and win the melee exchange outright."),
            new KitInfo("junpei_poison", "Poison Manipulation", 5040, "Human", "Controller", "Cursed poison seeps into the fight. Slow, patient, and cruel to anyone who cannot end it quickly.", "Damage-over-time controller. Apply poison, stall, and outlast."),
            new KitInfo("straw_doll", "Straw Doll Technique", 5050, "Human", "Striker", "Nail and hammer become a resonance with the enemy's body. A struck effigy is a struck foe.", "Resonance striker. Land the hammer, commit the nail, and cash out with Hairpin/Resonance pressure."),
            new KitInfo("new_shadow_style_miguel", "Black Rope", 5060, "Human", "Controller", "A cursed rope that drags on cursed energy itself. Techniques stutter and fail in its reach.", "Anti-technique controller. Suppress enemy cursed energy and win through disruption."),
            new KitInfo("wind_manipulation", "Wind Manipulation", 5070, "Human", "Controller", "The air answers as broom and blade. Gusts redirect approaches and carry the user above the fight.", "Aerial controller. Reposition, deflect, and punish from angles others cannot reach."),
            new KitInfo("zenin_ogi", "Projection Sorcery -Zenin-", 5080, "Human", "Brawler", "The Zenin frames are drilled into muscle. Move within the count or freeze; there is no third option.", "Frame-data brawler. Use projection routes to open melee and punish stalls."),
            new KitInfo("comedian", "Comedian", 5090, "Human", "Specialist", "Reality bends to the punchline. What the user imagines as a bit, the world is forced to play straight.", "Chaos specialist. Turn absurd rules into pressure and punish opponents who cannot adapt."),
            new KitInfo("stone_formation_ranta", "Stone Formation -Ranta-", 5100, "Curse", "Striker", "Cursed stone rises on command, shaped into spears and walls that answer the user's malice.", "Grounded punish striker. Layer stone attacks and deny linear movement."),
            new KitInfo("smallpox", "Smallpox Deity", 5110, "Curse", "Controller", "A plague given a face. Sickness spreads as pressure, and proximity becomes its own slow verdict.", "Plague controller. Spread affliction, zone through disease, and outlast the enemy."),
            new KitInfo("rozetsu", "Rozetsu", 5120, "Curse", "Brawler", "A dance of cursed limbs and shikigami claws. Beauty and violence share the same rhythm.", "Aggressive curse brawler. Chain dance pressure with shikigami strikes.")
    );

    // Values written to JJC's PlayerProfession variable.
    private static final double JJC_PROFESSION_SORCERER = 0.0;
    private static final double JJC_PROFESSION_CURSE_USER = 1.0;
    /**
     * A PlayerCurseTechnique value that the kit apply paths treat like an unset one and replace
     * with the kit's base. Both a raw 42 and a raw 4200 compact to 42 and are caught.
     */
    private static final double LEGACY_PHYSICAL_ATTACK_TECHNIQUE = 42.0;
    private static final double LEGACY_GRADE_FOUR_CURSE_POWER = 200.0;
    private static final boolean GRANT_HR_SIMPLE_DOMAIN_ENERGY = true;
    /**
     * The fixed PlayerCursePowerFormer floor for Heavenly Restriction users in
     * maintainJjcCursedEnergyCapacity. It replaces the 200 or 400 technique baseline that other
     * players get.
     */
    private static final double HR_CURSED_ENERGY_BASE = 60.0;

    /**
     * Exact match on id. A null or unknown id gives null, which callers treat as no kit chosen.
     */
    public static KitInfo kitById(String id) {
        if (id == null) return null;
        for (KitInfo kit : AVAILABLE_KITS) {
            if (kit.id().equals(id)) {
                return kit;
            }
        }
        return null;
    }

    /**
     * Returns the first kit with exactly this base, or null. Heavenly Restriction is found with
     * -100.
     */
    public static KitInfo kitByBase(int base) {
        for (KitInfo kit : AVAILABLE_KITS) {
            if (kit.base() == base) {
                return kit;
            }
        }
        return null;
    }

    /**
     * A kit counts as taken when the world's ClaimedInnatesData says another player claimed it, or
     * when any other online player has it selected now; the requester's own claim never blocks
     * them. A missing player or server, or a null or blank id, answers false.
     */
    public static boolean isKitTaken(ServerPlayer requester, String kitId) {
        if (requester == null || requester.m_20194_() == null || kitId == null || kitId.isBlank()) {
            return false;
        }

        if (ClaimedInnatesData.get(requester.m_20194_()).isClaimedByOther(requester, kitId)) {
            return true;
        }

        // The requester is skipped by comparing the values of m_20148_(), so only other players
        // can block the kit.
        for (ServerPlayer other : requester.m_20194_().m_6846_().m_11314_()) {
            if (other.m_20148_().equals(requester.m_20148_())) {
                continue;
            }
            if (kitId.equals(RPGData.selectedKit(other))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Curse players may only pick Curse kits and everyone else only non-Curse kits.
     * An unknown or blank race allows any kit.
     */
    public static boolean isKitAllowedForRace(String race, KitInfo kit) {
        if (kit == null) return false;
        if (race == null || race.isBlank()) return true;

        // Example: race "Sorcerer" with a Curse kit compares false with true and is refused; race
        // "curse" in any letter case with a Curse kit is allowed; a Human kit is refused to a
        // Curse player.
        boolean playerIsCurse = race.equalsIgnoreCase("Curse");
        boolean kitIsCurse = kit.race() != null && kit.race().equalsIgnoreCase("Curse");
        return playerIsCurse == kitIsCurse;
    }

    /**
     * Uses the race that RPGData stores for the player.
     */
    public static boolean isKitAllowedForRace(ServerPlayer player, KitInfo kit) {
        return isKitAllowedForRace(RPGData.race(player), kit);
    }

    /**
     * Stores the normalized race in RPGData and in persistent NBT. jjces_rpg_forced_race is the
     * value forceSorcererFlag reapplies later, and jjces_rpg_race_chosen stops forceSorcererFlag
     * from resetting the race to Sorcerer. JJC's PlayerProfession is updated at once, and a
     * refresh is sent so the client can go on to the kit choice.
     */
    public static void chooseRace(ServerPlayer player, String race) {
        if (player == null) return;
        String normalized = normalizeRace(race);
        RPGData.setRace(player, normalized);
        player.getPersistentData().m_128359_("jjces_rpg_forced_race", normalized);
        player.getPersistentData().m_128379_("jjces_rpg_race_chosen", true);
        applyProfessionToJjc(player, normalized);
        player.m_213846_(Component.m_237113_("Path set: " + normalized + ". Now choose your innate technique."));
        RpgMenuActionPacket.sendRefresh(player);
    }

    /**
     * Anything that starts with "curse" after trimming and lowercasing, such as "Cursed" or "curse
     * user", becomes "Curse". Every other value, including null and blank, becomes "Sorcerer".
     */
    public static String normalizeRace(String race) {
        String r = race == null ? "" : race.trim().toLowerCase(Locale.ROOT);
        if (r.startsWith("curse") || r.equals("curse user") || r.equals("cursed")) return "Curse";
        return "Sorcerer";
    }

    /**
     * True only when chooseRace has set the race_chosen flag. A null player gives false.
     */
    public static boolean hasChosenRace(ServerPlayer player) {
        return player != null && player.getPersistentData().m_128471_("jjces_rpg_race_chosen");
    }

    /**
     * Writes 1.0 for Curse and 0.0 otherwise into JJC's PlayerProfession and syncs. It does
     * nothing when the JJC variables cannot be reached.
     */
    private static void applyProfessionToJjc(ServerPlayer player, String normalizedRace) {
        Object vars = getVars(player);
        if (vars == null) return;
        double profession = "Curse".equals(normalizedRace)
                ? JJC_PROFESSION_CURSE_USER
                : JJC_PROFESSION_SORCERER;
        setNumber(vars, "PlayerProfession", profession);
        syncJjcVars(vars, player);
    }

    /**
     * The first choice in a world wins. The kit must exist, suit the race, not differ from an
     * earlier non-blank choice, be unclaimed by others and be claimed successfully, all before
     * anything is written. A race mismatch returns without a message. After that the kit is
     * stored, quickcast state is wiped for a new kit, the onboarding flags and timers are closed,
     * starter items are swept and the kit is pushed into JJC.
     */
    public static void chooseKit(ServerPlayer player, String kitId) {
        KitInfo kit = kitById(kitId);
        if (kit == null) {
            player.m_213846_(Component.m_237113_("Unknown innate technique."));
            return;
        }
        if (!isKitAllowedForRace(player, kit)) {
            return;
        }
        String previousKit = RPGData.selectedKit(player);
        // Choosing the same kit again passes this check and only reruns the apply steps; a
        // different kit after a first choice is refused.
        if (previousKit != null && !previousKit.isBlank() && !previousKit.equals(kit.id())) {
            player.m_213846_(Component.m_237113_("You already chose an innate technique. Your first choice is locked for this world."));
            return;
        }
        if (isKitTaken(player, kitId)) {
            player.m_213846_(Component.m_237113_(kit.displayName() + " is already claimed by another player."));
            return;
        }

        // claim can still fail after isKitTaken reported the kit free, so its result is checked
        // separately. Nothing has been written yet when it fails.
        if (!ClaimedInnatesData.get(player.m_20194_()).claim(player, kit.id())) {
            player.m_213846_(Component.m_237113_(kit.displayName() + " is already claimed."));
            return;
        }

        // True when there was no earlier kit or it was blank. Choosing the same kit again keeps
        // the existing bindings.
        boolean changedKit = previousKit == null || !previousKit.equals(kit.id());

        forceSorcererFlag(player);
        RPGData.setSelectedKit(player, kit.id());
        // A new kit drops the bound moves and any quickcast or forced move key, since those keys
        // carry the old technique base.
        if (changedKit) {
            RPGData.clearMoveBindings(player);
            player.getPersistentData().m_128473_("jjces_rpg_active_quickcast_slot");
            player.getPersistentData().m_128473_("jjces_rpg_active_quickcast_key");
            player.getPersistentData().m_128473_("jjces_rpg_forced_move_key");
            player.getPersistentData().m_128473_("jjces_allow_internal_jjc_change");
        }
        // Progression runs without notify here, so no grade message is sent during the selection.
        applyVanillaAdvancementProgression(player, false);
        // Closes onboarding: selection is marked complete, and the forced-open and command-open
        // countdowns that make the tick handler resend refreshes are zeroed.
        player.getPersistentData().m_128379_("jjces_innate_selection_complete", true);
        player.getPersistentData().m_128379_("jjces_rpg_seen_first_join_menu", true);
        player.getPersistentData().m_128405_("jjces_rpg_force_open_ticks", 0);
        player.getPersistentData().m_128379_("jjces_rpg_force_open_menu", false);
        player.getPersistentData().m_128405_(COMMAND_OPEN_SELECT_TICKS, 0);

        // The sweep window opens before applyChosenKitToJjc. Anything that reaches the inventory
        // during and after the JJC select call is removed by the tick handler over the next 80
        // ticks, while the stacks remembered as held now are kept.
        scheduleStarterItemCleanup(player);
        applyChosenKitToJjc(player, kit);
        SixEyesSuppressor.schedule(player);
        player.m_213846_(Component.m_237113_("Selected innate technique: " + kit.displayName() + ". This technique is now claimed for this world."));
    }


    /**
     * Runs JJC's own select procedure for the kit, then overwrites the selector variables so the
     * chosen kit is the only technique. The primary is set, the secondary cleared, the passive and
     * second flags turned off, charge and power change zeroed and the overlay labels reset. After
     * the sync, slot 1 is selected.
     */
    private static void applyChosenKitToJjc(ServerPlayer player, KitInfo kit) {
        invokeJjcSelectProcedure(player, kit);

        Object vars = getVars(player);
        if (vars != null) {
            // Force the selected technique; fall back to the kit's base value when unset or 42.
            double selectedCt = compactTechniqueValue(getDouble(vars, "PlayerCurseTechnique", 0.0), kit.base());
            // Example: Heavenly Restriction has base -100, so compaction yields 0.0 and the
            // fallback writes -1.0. A value of 18.0 left by the select procedure is kept, and a
            // leftover 4200 compacts to 42 and is replaced by the kit base.
            if (selectedCt <= 0.0 || Math.round(selectedCt) == Math.round(LEGACY_PHYSICAL_ATTACK_TECHNIQUE)) selectedCt = kit.base() / 100.0;

            setNumber(vars, "PlayerCurseTechnique", selectedCt);
            setNumber(vars, "PlayerCurseTechnique2", 0.0);
            setBoolean(vars, "SecondTechnique", false);
            setBoolean(vars, "PassiveTechnique", false);
            setNumber(vars, "PlayerCharge", 0.0);
            setNumber(vars, "PlayerCursePowerChange", 0.0);
            setString(vars, "OverlayCursePower", "Curse Power");
            setString(vars, "OverlayCost", "Cost");
            syncJjcVars(vars, player);
        }

        // Selecting slot 1 also writes the persistent skill code as base + 1, for example 601 for
        // Ten Shadows. For Heavenly Restriction it is -99, which isHeavenlyRestrictionUser
        // recognizes through its skill < 0 test.
        setSelectedMoveSlot(player, 1);
    }

    /**
     * Tries each candidate procedure class in order and stops at the first that could be invoked.
     * A kit with no candidates, or a JJC build that lacks all of them, skips the native select and
     * relies on the variable writes that follow.
     */
    private static void invokeJjcSelectProcedure(ServerPlayer player, KitInfo kit) {
        for (String procedureName : selectProcedureCandidates(kit)) {
            if (tryInvokeJjcProcedure(player, "net.mcreator.jujutsucraft.procedures." + procedureName)) return;
        }
    }

    /**
     * Maps kit ids, plus a few alternate ids, to the JJC select procedure class names to try. A
     * kit with several names tries them in array order, and an unknown id gets an empty array.
     */
    private static String[] selectProcedureCandidates(KitInfo kit) {
        String id = kit == null ? "" : kit.id();
        return switch (id) {
            case "shrine" -> new String[]{"SelectSukunaProcedure"};
            case "limitless" -> new String[]{"SelectGojoProcedure"};
            case "cursed_speech" -> new String[]{"SelectInumakiProcedure"};
            case "disaster_flames" -> new String[]{"SelectJogoProcedure"};
            case "copy" -> new String[]{"SelectOkkotsuProcedure", "SelectYutaProcedure"};
            case "ten_shadows" -> new String[]{"SelectFushiguroProcedure", "SelectTenShadowsProcedure"};
            case "disaster_tides" -> new String[]{"SelectDagonProcedure"};
            case "star_rage" -> new String[]{"SelectTsukumoProcedure"};
            case "choso", "blood_manipulation" -> new String[]{"SelectChosoProcedure"};
            case "black_bird_manipulation" -> new String[]{"SelectMeiMeiProcedure"};
            case "ryu", "granite_blast" -> new String[]{"SelectIshigoriProcedure"};
            case "ratio" -> new String[]{"SelectNanamiProcedure"};
            case "plant_manipulation" -> new String[]{"SelectHanamiProcedure"};
            case "mahito", "idle_transfiguration" -> new String[]{"SelectMahitoProcedure"};
            case "geto", "cursed_spirit_manipulation" -> new String[]{"SelectGetoProcedure", "SelectCursedSpiritManipulationProcedure"};
            case "projection" -> new String[]{"SelectNaoyaProcedure"};
            case "boogie_woogie" -> new String[]{"SelectTodoProcedure"};
            case "divergent_fist" -> new String[]{"SelectItadoriProcedure"};
            case "cockroach_manipulation" -> new String[]{"SelectKurourushiProcedure"};
            case "ice_formation" -> new String[]{"SelectUraumeProcedure"};
            case "judgeman" -> new String[]{"SelectHigurumaProcedure"};
            case "idle_death_gamble" -> new String[]{"SelectHakariProcedure"};
            case "mythical_beast_amber" -> new String[]{"SelectKashimoProcedure"};
            case "new_shadow_style" -> new String[]{"SelectKusakabeProcedure"};
            case "stone_formation" -> new String[]{"SelectChojuroProcedure"};
            case "cursed_corpses" -> new String[]{"SelectYagaProcedure"};
            case "sky_manipulation" -> new String[]{"SelectTakakoUroProcedure"};
            case "construction" -> new String[]{"SelectYorozuProcedure"};
            case "antigravity" -> new String[]{"SelectKaoriProcedure"};
            case "contractual_recreation" -> new String[]{"SelectReggieStarProcedure"};
            case "crystal_formation" -> new String[]{"SelectCrystalCurseProcedure"};
            case "dhruv_shikigami" -> new String[]{"SelectDhruvLakdawallaProcedure"};
            case "heavenly_restriction" -> new String[]{"SelectMakiProcedure"};
            case "jacobs_ladder" -> new String[]{"SelectAngelProcedure"};
            case "explode_air" -> new String[]{"SelectHazenokiProcedure"};
            case "shikigami_ino" -> new String[]{"SelectInoProcedure"};
            case "boxing" -> new String[]{"SelectJinichiProcedure"};
            case "junpei_poison" -> new String[]{"SelectJunpeProcedure"};
            case "straw_doll" -> new String[]{"SelectKugisakiProcedure"};
            case "new_shadow_style_miguel" -> new String[]{"SelectMiguelProcedure"};
            case "wind_manipulation" -> new String[]{"SelectNishimiyaProcedure"};
            case "zenin_ogi" -> new String[]{"SelectOgiProcedure"};
            case "comedian" -> new String[]{"SelectTakabaProcedure"};
            case "stone_formation_ranta" -> new String[]{"SelectRantaProcedure"};
            case "smallpox" -> new String[]{"SelectSmallpoxDeityProcedure"};
            case "rozetsu" -> new String[]{"SelectRozetsuProcedure"};
            default -> new String[0];
        };
    }

    /**
     * Loads the class by name and invokes the first public static execute overload whose
     * parameters buildJjcProcedureArgs can fill. Any throwable, including an exception thrown
     * inside the procedure, ends the attempt for this class with false, and the caller moves on to
     * its next candidate.
     */
    private static boolean tryInvokeJjcProcedure(ServerPlayer player, String className) {
        try {
            Class<?> procedureClass = Class.forName(className);
            for (Method method : procedureClass.getMethods()) {
                if (!method.getName().equals("execute")) continue;
                if (!Modifier.isStatic(method.getModifiers())) continue;
                Object[] args = buildJjcProcedureArgs(player, method.getParameterTypes());
                if (args == null) continue;
                method.invoke(null, args);
                return true;
            }
        } catch (Throwable ignored) {
            // A missing procedure just means no JJC auto-select.
        }
        return false;
    }

    /**
     * Fills arguments by parameter type alone: the level for LevelAccessor types, the player for
     * Player or other Entity types, successive doubles or floats as x, y and then z (a fourth or
     * later gets z again), 0 for ints and false for booleans. Any other parameter type returns
     * null so that overload is skipped. Example: (LevelAccessor, double, double, double, Entity)
     * gets the level, x, y, z and the player.
     */
    private static Object[] buildJjcProcedureArgs(ServerPlayer player, Class<?>[] parameterTypes) {
        Object[] args = new Object[parameterTypes.length];
        int coordinateIndex = 0;
        for (int i = 0; i < parameterTypes.length; i++) {
            Class<?> type = parameterTypes[i];
            if (LevelAccessor.class.isAssignableFrom(type)) args[i] = player.m_9236_();
            else if (Player.class.isAssignableFrom(type)) args[i] = player;
            else if (Entity.class.isAssignableFrom(type)) args[i] = player;
            else if (type == double.class || type == Double.class) {
                args[i] = coordinateIndex == 0 ? player.m_20185_() : coordinateIndex == 1 ? player.m_20186_() : player.m_20189_();
                coordinateIndex++;
            } else if (type == float.class || type == Float.class) {
                args[i] = (float) (coordinateIndex == 0 ? player.m_20185_() : coordinateIndex == 1 ? player.m_20186_() : player.m_20189_());
                coordinateIndex++;
            } else if (type == int.class || type == Integer.class) args[i] = 0;
            else if (type == boolean.class || type == Boolean.class) args[i] = false;
            else return null;
        }
        return args;
    }

    /**
     * Reduces a raw JJC technique value to the compact form: rounded values of 100 and above are
     * divided by 100, positive values below 100 are kept, and zero or negative values fall back to
     * base/100, but only for a positive base. Examples: 1800 → 18.0, 1805 → 18.05, 6.4 → 6.0, 0
     * with base 600 → 6.0, -1 with base -100 → 0.0.
     */
    private static double compactTechniqueValue(double raw, int fallbackBase) {
        int rounded = (int) Math.round(raw);
        if (rounded > 0) {
            if (rounded >= 100) return rounded / 100.0;
            return rounded;
        }
        return fallbackBase > 0 ? (fallbackBase / 100.0) : 0.0;
    }

    public static boolean canUseSelectedMove(ServerPlayer player, String moveKey, String moveName) {
        return true;
    }

    public static float damageMultiplier(ServerPlayer player, String moveKey) { return 1.0F; }

    private static boolean requireSkill(ServerPlayer player, String key, String label) {
        if (RPGData.hasSkill(player, key)) return true;
        player.m_5661_(Component.m_237113_(label + " is locked. Unlock it in the Skill Tree."), true);
        return false;
    }

    /**
     * Registers the /jjcrpg tree and /jjcbinddebug. Bare /jjcrpg and /jjcrpg menu open the
     * selection window for the caller. The branches that take a player argument are guarded by the
     * level-2 requires check, but the self-targeted openinnate has no guard and resets the
     * caller's own technique. Every executor returns 1, and the skill, unlock, rct, domain and ce
     * branches only print information or the redirect.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The quest and party branches hand straight to QuestManager and PartyManager with the
        // calling player; the ce branch prints stats on its own and routes all its upgrades to the
        // legacy redirect.
        event.getDispatcher().register(Commands.m_82127_("jjcrpg")
            .executes(ctx -> { menu(ctx.getSource().m_81375_()); return 1; })

            .then(Commands.m_82127_("menu")
                .executes(ctx -> { menu(ctx.getSource().m_81375_()); return 1; })
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                    .requires(s -> s.m_6761_(2))
                    .executes(ctx -> {
                        // With a player argument, menu performs the same full reset as promptmenu:
                        // the target's kit claim is released and their technique cleared, which
                        // goes beyond opening the menu.
                        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                        promptRpgMenuForTarget(ctx.getSource(), target);
                        return 1;
                    })))

            // Admin command: prompts the RPG menu for the given player.
            .then(Commands.m_82127_("promptmenu")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                    .executes(ctx -> {
                        // The same reset-and-prompt as menu <player>, with the source receiving a
                        // confirmation that names the target.
                        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                        promptRpgMenuForTarget(ctx.getSource(), target);
                        return 1;
                    })))

            .then(Commands.m_82127_("openinnate")
                .executes(ctx -> { forceOpenInnateSelector(ctx.getSource().m_81375_()); return 1; })
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                    .requires(s -> s.m_6761_(2))
                    .executes(ctx -> { forceOpenInnateSelector(ctx.getSource(), EntityArgument.m_91474_(ctx, "player")); return 1; })))

            .then(Commands.m_82127_("residue")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                    .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1))
                        .executes(ctx -> {
                            // The integer(1) argument bound keeps amount at 1 or more. The residue
                            // is given first, then the amount and the target's name are reported
                            // back to the source.
                            ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                            int amount = IntegerArgumentType.getInteger(ctx, "amount");
                            CursedResidue.give(target, amount);
                            ctx.getSource().m_288197_(() -> Component.m_237113_("Gave " + amount + " Cursed Residue to " + target.m_7755_().getString()), true);
                            return 1;
                        }))))

            .then(Commands.m_82127_("profile").executes(ctx -> { profile(ctx.getSource().m_81375_()); return 1; }))

            .then(Commands.m_82127_("party")
                .then(Commands.m_82127_("create").then(Commands.m_82129_("name", StringArgumentType.greedyString()).executes(ctx -> { PartyManager.create(ctx.getSource().m_81375_(), StringArgumentType.getString(ctx, "name")); return 1; })))
                .then(Commands.m_82127_("invite").then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(ctx -> { PartyManager.invite(ctx.getSource().m_81375_(), EntityArgument.m_91474_(ctx, "player")); return 1; })))
                .then(Commands.m_82127_("accept").executes(ctx -> { PartyManager.accept(ctx.getSource().m_81375_()); return 1; }))
                .then(Commands.m_82127_("leave").executes(ctx -> { PartyManager.leave(ctx.getSource().m_81375_()); return 1; }))
                .then(Commands.m_82127_("info").executes(ctx -> { PartyManager.info(ctx.getSource().m_81375_()); return 1; })))

            .then(Commands.m_82127_("skill")
                .executes(ctx -> { skill(ctx.getSource().m_81375_()); return 1; })
                .then(Commands.m_82127_("unlockcurrent").executes(ctx -> { unlockCurrent(ctx.getSource().m_81375_()); return 1; }))
                .then(Commands.m_82127_("upgradecurrent").executes(ctx -> { upgradeCurrent(ctx.getSource().m_81375_()); return 1; })))

            .then(Commands.m_82127_("unlock")
                .then(Commands.m_82127_("rct").executes(ctx -> { unlockSkill(ctx.getSource().m_81375_(), "rct", "RCT", 24); return 1; }))
                .then(Commands.m_82127_("rct2").executes(ctx -> { unlockSkill(ctx.getSource().m_81375_(), "rct2", "RCT 2", 56); return 1; }))
                .then(Commands.m_82127_("simpledomain").executes(ctx -> { unlockSkill(ctx.getSource().m_81375_(), "simple_domain", "Simple Domain", 45); return 1; }))
                .then(Commands.m_82127_("fallingblossom").executes(ctx -> { unlockSkill(ctx.getSource().m_81375_(), "falling_blossom", "Falling Blossom Emotion", 64); return 1; }))
                .then(Commands.m_82127_("domain").executes(ctx -> { unlockSkill(ctx.getSource().m_81375_(), "domain_expansion", "Domain Expansion", 160); return 1; })))

            .then(Commands.m_82127_("rct").then(Commands.m_82127_("upgrade").executes(ctx -> { upgradeRefinement(ctx.getSource().m_81375_(), true); return 1; })))
            .then(Commands.m_82127_("domain").then(Commands.m_82127_("upgrade").executes(ctx -> { upgradeRefinement(ctx.getSource().m_81375_(), false); return 1; })))

            .then(Commands.m_82127_("ce")
                .executes(ctx -> { ceCore(ctx.getSource().m_81375_()); return 1; })
                .then(Commands.m_82127_("upgrade").executes(ctx -> { upgradeCeCap(ctx.getSource().m_81375_()); return 1; }))
                .then(Commands.m_82127_("cap").executes(ctx -> { upgradeCeCap(ctx.getSource().m_81375_()); return 1; }))
                .then(Commands.m_82127_("output").executes(ctx -> { upgradeCeCoreStat(ctx.getSource().m_81375_(), "output"); return 1; }))
                .then(Commands.m_82127_("efficiency").executes(ctx -> { upgradeCeCoreStat(ctx.getSource().m_81375_(), "efficiency"); return 1; }))
                .then(Commands.m_82127_("recovery").executes(ctx -> { upgradeCeCoreStat(ctx.getSource().m_81375_(), "recovery"); return 1; }))
                .then(Commands.m_82127_("control").executes(ctx -> { upgradeCeCoreStat(ctx.getSource().m_81375_(), "control"); return 1; })))

            .then(Commands.m_82127_("quest")
                .then(Commands.m_82127_("swarm").executes(ctx -> { QuestManager.startSwarm(ctx.getSource().m_81375_()); return 1; }))
                .then(Commands.m_82127_("retrieve").executes(ctx -> { QuestManager.startRetrieve(ctx.getSource().m_81375_()); return 1; }))
                .then(Commands.m_82127_("boss").executes(ctx -> { QuestManager.startBoss(ctx.getSource().m_81375_()); return 1; }))
                .then(Commands.m_82127_("turnin").executes(ctx -> { QuestManager.turnIn(ctx.getSource().m_81375_()); return 1; }))
                .then(Commands.m_82127_("abandon").executes(ctx -> { QuestManager.abandon(ctx.getSource().m_81375_()); return 1; }))));

        // Standalone debug command.
        event.getDispatcher().register(Commands.m_82127_("jjcbinddebug").executes(ctx -> {
            // Toggles the caller's own bind debug flag. There is no requires check, so any player
            // can use it.
            toggleBindDebug(ctx.getSource().m_81375_());
            return 1;
        }));
    }


    /**
     * Flips jjces_bind_debug in persistent NBT. When the flag was never set, the first use turns
     * it ON.
     */
    public static void toggleBindDebug(ServerPlayer player) {
        boolean next = !player.getPersistentData().m_128471_("jjces_bind_debug");
        player.getPersistentData().m_128379_("jjces_bind_debug", next);
        player.m_213846_(Component.m_237113_("JJC CT bind debug " + (next ? "ON" : "OFF") + "."));
    }

    /**
     * Login rebuilds RPG state in a fixed order. Quickcast state and timers are reset, the race is
     * enforced, progression and curse-circulation data are reconciled and the kit is reapplied to
     * JJC. Then either the innate prompt is scheduled (no kit yet) or the onboarding flags are
     * closed, followed by the starter sweep and a refresh.
     */
    @SubscribeEvent
    public static void onPlayerLoginRpgSelection(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Quickcast input cannot carry over a relog, so the holding flag and its counters start
        // cleared. The 80-tick initial sync makes the tick handler resend the refresh twice, after
        // 60 and after 79 ticks.
        player.getPersistentData().m_128379_("jjces_rpg_holding_quickcast", false);
        player.getPersistentData().m_128405_("jjces_rpg_quickcast_ticks", 0);
        player.getPersistentData().m_128405_("jjces_rpg_release_cleanup_ticks", 0);
        player.getPersistentData().m_128405_("jjces_rpg_initial_sync_ticks", 80);

        forceSorcererFlag(player);
        applyVanillaAdvancementProgression(player, false);
        CurseCirculation.reconcileMint(player);
        CurseUpgrades.decayToFit(player);
        CurseUpgrades.applyAll(player);
        reapplyChosenKitSafelyAfterLoginOrRespawn(player);

        // A blank kit starts the 160-tick forced prompt; otherwise any prompt state left over from
        // an earlier session is closed.
        if (needsInnateSelection(player)) {
            scheduleInnateSelectionPrompt(player);
        } else {
            player.getPersistentData().m_128379_("jjces_innate_selection_complete", true);
            player.getPersistentData().m_128405_("jjces_rpg_force_open_ticks", 0);
            player.getPersistentData().m_128379_("jjces_rpg_force_open_menu", false);
        }

        scheduleStarterItemCleanup(player);
        keepSelectedMoveUnlocked(player);
        RpgMenuActionPacket.sendRefresh(player);
    }

    /**
     * Moves RPG data from the old player entity to its clone. After a death, the RPG root, the
     * progression latches and all JJC-facing state are copied and reapplied with a 20-tick initial
     * sync, which gives a single refresh after 19 ticks.
     */
    @SubscribeEvent
    public static void onPlayerCloneKeepRpgSelection(PlayerEvent.Clone event) {
        if (!(event.getEntity() instanceof ServerPlayer newPlayer)) {
            return;
        }
        // Cursed Circulation data is carried over on every clone, the rest only after death.
        copyCurseCirculationData(event.getOriginal().getPersistentData(), newPlayer.getPersistentData());
        if (!event.isWasDeath()) {
            return;
        }
        // The RPGData root is copied first, so the reapply calls below read the dead player's kit,
        // race and node levels.
        RPGData.copyRpgRoot(event.getOriginal(), newPlayer);
        copyVanillaProgressionFlags(event.getOriginal().getPersistentData(), newPlayer.getPersistentData());
        newPlayer.getPersistentData().m_128405_("jjces_rpg_initial_sync_ticks", 20);

        forceSorcererFlag(newPlayer);
        applyVanillaAdvancementProgression(newPlayer, false);
        reapplyChosenKitSafelyAfterLoginOrRespawn(newPlayer);
        CurseUpgrades.decayToFit(newPlayer);
        CurseUpgrades.applyAll(newPlayer);
        scheduleStarterItemCleanup(newPlayer);
        RpgMenuActionPacket.sendRefresh(newPlayer);
    }

    /**
     * Respawn repeats the reset and reapply steps of login with a 20-tick initial sync, but
     * without the innate prompt or the curse-circulation reconcile.
     */
    @SubscribeEvent
    public static void onPlayerRespawnKeepRpgSelection(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        player.getPersistentData().m_128379_("jjces_rpg_holding_quickcast", false);
        player.getPersistentData().m_128405_("jjces_rpg_quickcast_ticks", 0);
        player.getPersistentData().m_128405_("jjces_rpg_release_cleanup_ticks", 0);
        player.getPersistentData().m_128405_("jjces_rpg_initial_sync_ticks", 20);

        forceSorcererFlag(player);
        applyVanillaAdvancementProgression(player, false);
        reapplyChosenKitSafelyAfterLoginOrRespawn(player);
        scheduleStarterItemCleanup(player);
        keepSelectedMoveUnlocked(player);
        RpgMenuActionPacket.sendRefresh(player);
    }

    /**
     * Latches nether and end visits by the destination dimension id, then refreshes progression
     * with notify so that a grade change is reported. The latches feed visitedNether and
     * visitedEnd, and through them simple domain, falling blossom and domain expansion.
     */
    @SubscribeEvent
    public static void onPlayerChangedDimensionForProgression(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ResourceLocation to = event.getTo().m_135782_();
        if (to != null) {
            if ("minecraft:the_nether".equals(to.toString())) {
                player.getPersistentData().m_128379_("jjces_progress_entered_nether", true);
            }
            if ("minecraft:the_end".equals(to.toString())) {
                player.getPersistentData().m_128379_("jjces_progress_entered_end", true);
            }
        }
        applyVanillaAdvancementProgression(player, true);
    }

    /**
     * Only minecraft-namespace advancements count. Each one reruns progression with notify and
     * mints curse circulation for that id.
     */
    @SubscribeEvent
    public static void onVanillaAdvancementEarnForProgression(AdvancementEvent.AdvancementEarnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ResourceLocation id = event.getAdvancement() == null ? null : event.getAdvancement().m_138327_();
        if (id == null || !"minecraft".equals(id.m_135827_())) {
            return;
        }
        applyVanillaAdvancementProgression(player, true);
        CurseCirculation.mintForAdvancement(player, id);
    }

    /**
     * Right-clicking the block tested here latches jjces_progress_used_brewing_stand, which
     * rctLevelFromVanillaProgress treats like the brewing advancements (RCT level 1). The
     * interaction itself is left unchanged.
     */
    @SubscribeEvent
    public static void onBrewingStandUseForProgression(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (event.getLevel().m_8055_(event.getPos()).m_60713_(Blocks.f_50255_)) {
            player.getPersistentData().m_128379_("jjces_progress_used_brewing_stand", true);
            applyVanillaAdvancementProgression(player, true);
        }
    }

    /**
     * Only true latches are copied, so a flag that is already true on the new player is never
     * cleared.
     */
    private static void copyVanillaProgressionFlags(CompoundTag from, CompoundTag to) {
        if (from == null || to == null) {
            return;
        }
        String[] keys = new String[]{
                "jjces_progress_entered_nether",
                "jjces_progress_entered_end",
                "jjces_progress_used_brewing_stand"
        };
        for (String key : keys) {
            if (from.m_128471_(key)) {
                to.m_128379_(key, true);
            }
        }
    }

    /**
     * Copies the Cursed Circulation entries stored under PlayerPersisted
     * (points, minted, upgrades, order, CE reserve bonus, RCT efficiency,
     * speed level) from the old player data to the new one.
     */
    private static void copyCurseCirculationData(CompoundTag from, CompoundTag to) {
        if (from == null || to == null) {
            return;
        }
        CompoundTag fromP = from.m_128469_("PlayerPersisted");
        CompoundTag toP = to.m_128469_("PlayerPersisted");
        boolean any = false;
        for (String k : new String[]{"jjces_cc", "jjces_cc_minted", "jjces_cc_upgrades", "jjces_cc_order"}) {
            if (fromP.m_128441_(k)) {
                toP.m_128365_(k, fromP.m_128423_(k).m_6426_());
                any = true;
            }
        }
        if (fromP.m_128441_("jjces_cc_ce_reserve_bonus")) {
            toP.m_128347_("jjces_cc_ce_reserve_bonus", fromP.m_128459_("jjces_cc_ce_reserve_bonus"));
            any = true;
        }
        if (fromP.m_128441_("jjces_cc_rct_efficiency")) {
            toP.m_128405_("jjces_cc_rct_efficiency", fromP.m_128451_("jjces_cc_rct_efficiency"));
            any = true;
        }
        if (fromP.m_128441_("jjces_cc_speed_level")) {
            toP.m_128405_("jjces_cc_speed_level", fromP.m_128451_("jjces_cc_speed_level"));
            any = true;
        }
        // The PlayerPersisted compound is written back into the new player's data only when at
        // least one entry was copied, so a player with no circulation data gets no empty entry.
        if (any) {
            to.m_128365_("PlayerPersisted", toP);
        }
    }

    /**
     * A public hook for a silent progression refresh; a null player is ignored.
     */
    public static void refreshAdvancementProgression(ServerPlayer player) {
        if (player == null) {
            return;
        }
        applyVanillaAdvancementProgression(player, false);
    }

    /**
     * Recomputes every advancement-driven value and pushes it into JJC: grade from the share of
     * vanilla advancements done, PlayerLevel from the grade with fame reset, simple domain,
     * falling blossom and domain expansion from nether and end visits or tree nodes, RCT level and
     * refinement, CE capacity, the JJC grade advancements and Physical Gifted. Advancements are
     * awarded and revoked to match, so the result depends only on current state and repeated calls
     * give the same outcome. Without a server it returns at once.
     */
    private static void applyVanillaAdvancementProgression(ServerPlayer player, boolean notify) {
        if (player == null || player.m_20194_() == null) {
            return;
        }

        // The race is enforced first, which also rewrites PlayerProfession when a race was chosen.
        forceSorcererFlag(player);

        VanillaAdvancementProgress progress = vanillaAdvancementProgress(player);
        // Example: 45 of 100 counted advancements give 0.45, grade "Semi Grade 2" and JJC level 7.
        String grade = gradeNameForAdvancementPercent(progress.percent());
        double jjcLevel = jjcLevelForGradeName(grade);

        String oldGrade = RPGData.grade(player);
        RPGData.setGrade(player, grade);

        Object vars = getVars(player);
        if (vars != null) {
            setNumber(vars, "PlayerLevel", jjcLevel);
            // The JJC level follows the grade; fame is reset to zero.
            clearJjcFame(vars);
            syncJjcVars(vars, player);
        }

        boolean enteredNether = visitedNether(player);
        boolean enteredEnd = visitedEnd(player);
        boolean domainExcluded = isRestlessGamblerOrLawyer(player);
        // && binds tighter than ||: the domain opens with both the nether and the end visited, or
        // with domain_expansion_node bought, and never for the idle_death_gamble or judgeman
        // users.
        boolean domainUnlocked = (enteredNether && enteredEnd || RPGData.jiNodeLevel(player, "domain_expansion_node") > 0) && !domainExcluded;

        // Simple domain follows the nether visit or its node; falling blossom follows the nether
        // visit only. Each also awards or revokes its JJC mastery advancement.
        setSkillAndJjcAdvancement(player, "simple_domain", enteredNether || RPGData.jiNodeLevel(player, "simple_domain_node") > 0, "mastery_simple_domain");
        setSkillAndJjcAdvancement(player, "falling_blossom", enteredNether, "mastery_falling_blossom_emotion");
        RPGData.setSkill(player, "domain_expansion", domainUnlocked);
        enforceJjcDomainExpansionAdvancements(player, domainUnlocked);

        // Skill-tree purchases count alongside vanilla progress.
        int rctLevel = Math.max(rctLevelFromVanillaProgress(player),
                RPGData.jiNodeLevel(player, "burst_rct") > 0 ? 2 : RPGData.jiNodeLevel(player, "slow_rct"));
        // rct and rct2 follow rctLevel thresholds 1 and 2, so burst_rct or a zombie-villager cure
        // grants rct2.
        RPGData.setSkill(player, "rct", rctLevel >= 1);
        RPGData.setSkill(player, "rct2", rctLevel >= 2);
        // Refinement is rebuilt from scratch on each call as rctLevel plus the rct_refinement_node
        // level. Example: the totem advancement (5) with two refinement levels gives 7; slow_rct
        // alone (1) with two refinement levels gives 3.
        RPGData.setRctRefinement(player, rctLevel + RPGData.jiNodeLevel(player, "rct_refinement_node"));
        enforceJjcRctAdvancements(player, rctLevel);

        // Runs after PlayerLevel was written above, because the capacity formula reads that level.
        maintainJjcCursedEnergyCapacity(player, vars);

        // The grade advancements are enforced after the level and capacity writes, and the second
        // sync below sends all these changes again.
        enforceJjcSorcererGradeAdvancements(player, grade);

        // Sync again after the advancement and capacity changes above.
        if (vars != null) {
            syncJjcVars(vars, player);
        }

        // Physical Gifted is only granted to Heavenly Restriction users who killed the dragon.
        boolean heavenly = isHeavenlyRestrictionUser(player);
        boolean physicalGifted = heavenly && hasAnyAdvancement(player,
                "minecraft:end/kill_dragon");
        enforceJjcPhysicalGiftedAdvancement(player, physicalGifted);

        // Cached so that advancementPercent, advancementDone and advancementTotal can answer
        // without rescanning every advancement.
        player.getPersistentData().m_128347_("jjces_advancement_grade_percent", progress.percent());
        player.getPersistentData().m_128405_("jjces_advancement_grade_done", progress.done());
        player.getPersistentData().m_128405_("jjces_advancement_grade_total", progress.total());

        // Only a changed grade is announced, and only for notify callers; oldGrade was read before
        // setGrade above.
        if (notify && !oldGrade.equals(grade)) {
            player.m_213846_(Component.m_237113_(
                    "Advancement grade updated: " + grade + " (" + progress.done() + "/" + progress.total()
                            + " vanilla advancements)."));
        }
    }

    private record VanillaAdvancementProgress(int done, int total, double percent) { }

    /**
     * The total counts minecraft-namespace advancements whose m_138320_() is non-null, and done
     * counts those whose progress reports done. Any exception stops the scan and keeps the partial
     * counts. An empty total gives 0.0, which leaves the player at Grade 4.
     */
    private static VanillaAdvancementProgress vanillaAdvancementProgress(ServerPlayer player) {
        int done = 0;
        int total = 0;
        try {
            for (Advancement advancement : player.m_20194_().m_129889_().m_136028_()) {
                if (advancement == null || advancement.m_138327_() == null) {
                    continue;
                }
                if (!"minecraft".equals(advancement.m_138327_().m_135827_())) {
                    continue;
                }
                if (advancement.m_138320_() == null) {
                    continue;
                }
                total++;
                if (player.m_8960_().m_135996_(advancement).m_8193_()) {
                    done++;
                }
            }
        } catch (Throwable ignored) {
        }
        double pct = total <= 0 ? 0.0 : ((double) done / total);
        return new VanillaAdvancementProgress(done, Math.max(0, total), pct);
    }

    /**
     * One rung of the grade ladder: the minimum share of vanilla advancements done and the grade
     * name it gives.
     */
    public record GradeStep(double threshold, String name) { }

    /**
     * Grade ladder in ascending order of the share of vanilla advancements
     * a player needs to reach each grade.
     */
    public static final List<GradeStep> GRADE_LADDER = List.of(
            new GradeStep(0.00, "Grade 4"),
            new GradeStep(0.10, "Grade 3"),
            new GradeStep(0.30, "Semi Grade 2"),
            new GradeStep(0.50, "Grade 2"),
            new GradeStep(0.60, "Semi Grade 1"),
            new GradeStep(0.80, "Grade 1"),
            new GradeStep(1.00, "Special Grade")
    );

    /**
     * Walks the ascending ladder and keeps the last rung whose threshold the share reaches.
     * Example: 0.62 passes 0.00 through 0.60 and stops before 0.80, giving Semi Grade 1. Special
     * Grade needs the share to reach exactly 1.00.
     */
    private static String gradeNameForAdvancementPercent(double pct) {
        String name = GRADE_LADDER.get(0).name();
        for (GradeStep step : GRADE_LADDER) {
            if (pct >= step.threshold()) {
                name = step.name();
            }
        }
        return name;
    }

    /** The next un-crossed ladder rung after {@code pct}, or {@code null} at max. */
    public static GradeStep nextGradeStep(double pct) {
        // Example: 0.45 returns the Grade 2 rung at 0.50, and 1.0 has no higher rung, so it
        // returns null.
        for (GradeStep step : GRADE_LADDER) {
            if (pct < step.threshold()) return step;
        }
        return null;
    }

    /** Threshold of the tier the player is currently in (0.0 if none). */
    public static double currentGradeThreshold(double pct) {
        // Example: 0.45 gives 0.30, the Semi Grade 2 threshold.
        double current = 0.0;
        for (GradeStep step : GRADE_LADDER) {
            if (pct >= step.threshold()) current = step.threshold();
        }
        return current;
    }

    /**
     * Reads the share cached by the last progression refresh. Before any refresh has stored it,
     * the NBT default for a missing key is returned.
     */
    public static double advancementPercent(ServerPlayer player) {
        return player.getPersistentData().m_128459_("jjces_advancement_grade_percent");
    }

    public static int advancementDone(ServerPlayer player) {
        return player.getPersistentData().m_128451_("jjces_advancement_grade_done");
    }

    public static int advancementTotal(ServerPlayer player) {
        return player.getPersistentData().m_128451_("jjces_advancement_grade_total");
    }

    /**
     * Maps the grade name to the JJC PlayerLevel the progression refresh writes: 2, 4, 7, 9, 11,
     * 13 and 20 from Grade 4 up. The exact equals tests for "grade 1", "grade 2" and "grade 3"
     * keep the semi grades from matching the full grade of the same number.
     */
    private static double jjcLevelForGradeName(String grade) {
        String g = grade == null ? "" : grade.toLowerCase(Locale.ROOT);
        if (g.contains("special")) {
            return 20.0;
        }
        // The other grades map to fixed JJC levels below 20.
        if (g.equals("grade 1")) {
            return 13.0;
        }
        if (g.contains("semi grade 1")) {
            return 11.0;
        }
        if (g.equals("grade 2")) {
            return 9.0;
        }
        if (g.contains("semi grade 2")) {
            return 7.0;
        }
        if (g.equals("grade 3")) {
            return 4.0;
        }
        // Grade 4 and any unknown grade.
        return 2.0;
    }

    /**
     * Zeroes every public field whose lowercased name contains "fame". setNumber skips fields that
     * are not numeric, and null vars do nothing.
     */
    private static void clearJjcFame(Object vars) {
        if (vars == null) {
            return;
        }
        for (Field field : vars.getClass().getFields()) {
            String name = field.getName() == null ? "" : field.getName().toLowerCase(Locale.ROOT);
            if (name.contains("fame")) {
                setNumber(vars, field.getName(), 0.0D);
            }
        }
    }

    /**
     * A latch: once the flag or one of the listed advancements is seen, the flag is stored, so
     * later checks skip the advancement lookup and a later revoke of the advancement does not undo
     * the visit.
     */
    private static boolean visitedNether(ServerPlayer player) {
        if (player.getPersistentData().m_128471_("jjces_progress_entered_nether")) {
            return true;
        }
        if (hasAnyAdvancement(player,
                "minecraft:nether/root",
                "minecraft:story/enter_the_nether")) {
            player.getPersistentData().m_128379_("jjces_progress_entered_nether", true);
            return true;
        }
        return false;
    }

    private static boolean visitedEnd(ServerPlayer player) {
        if (player.getPersistentData().m_128471_("jjces_progress_entered_end")) {
            return true;
        }
        if (hasAnyAdvancement(player,
                "minecraft:end/root",
                "minecraft:story/enter_the_end")) {
            player.getPersistentData().m_128379_("jjces_progress_entered_end", true);
            return true;
        }
        return false;
    }

    /**
     * The highest milestone wins: the totem advancement gives 5, curing a zombie villager gives 2,
     * brewing (the latched block use or a brewing advancement) gives 1, and none gives 0. Example:
     * brewed and cured together give 2.
     */
    private static int rctLevelFromVanillaProgress(ServerPlayer player) {
        boolean brewed = player.getPersistentData().m_128471_("jjces_progress_used_brewing_stand")
                || hasAnyAdvancement(player,
                "minecraft:nether/brew_potion",
                "minecraft:nether/local_brewery",
                "minecraft:story/brew_potion");
        boolean cured = hasAnyAdvancement(player,
                "minecraft:story/cure_zombie_villager",
                "minecraft:adventure/cure_zombie_villager");
        boolean totem = hasAnyAdvancement(player,
                "minecraft:adventure/totem_of_undying");

        if (totem) {
            return 5;
        }
        if (cured) {
            return 2;
        }
        if (brewed) {
            return 1;
        }
        return 0;
    }

    /**
     * True for the idle_death_gamble or judgeman kit, for technique bases 2900 or 2700, or when
     * JJC variable text contains one of the listed keywords. These players never get
     * domain_expansion from the progression refresh.
     */
    private static boolean isRestlessGamblerOrLawyer(ServerPlayer player) {
        String kit = RPGData.selectedKit(player);
        if ("idle_death_gamble".equals(kit) || "judgeman".equals(kit)) {
            return true;
        }
        int base = currentTechniqueBase(player);
        if (base == 2900 || base == 2700) {
            return true;
        }
        String text = allJjcVariableText(player);
        return text.contains("hakari")
                || text.contains("idle death gamble")
                || text.contains("restless gambler")
                || text.contains("higuruma")
                || text.contains("judgeman")
                || text.contains("deadly sentencing");
    }

    /**
     * Keeps the RPG skill and its JJC advancement in step: both take the same unlocked value.
     */
    private static void setSkillAndJjcAdvancement(ServerPlayer player, String skill, boolean unlocked, String advancementPath) {
        RPGData.setSkill(player, skill, unlocked);
        enforceExactJjcAdvancement(player, advancementPath, unlocked);
    }

    /**
     * Awards or revokes every jujutsucraft advancement whose path names a domain,
     * except simple domain, falling blossom, amplification and barrier ones.
     */
    private static void enforceJjcDomainExpansionAdvancements(ServerPlayer player, boolean unlocked) {
        if (player == null || player.m_20194_() == null) {
            return;
        }
        try {
            for (Advancement advancement : player.m_20194_().m_129889_().m_136028_()) {
                if (advancement == null || advancement.m_138327_() == null) {
                    continue;
                }
                ResourceLocation id = advancement.m_138327_();
                if (!"jujutsucraft".equals(id.m_135827_())) {
                    continue;
                }
                String path = id.m_135815_().toLowerCase(Locale.ROOT);
                if (!path.contains("domain")) {
                    continue;
                }
                // Example: a path such as "mastery_domain_expansion" is matched and follows
                // unlocked, while "mastery_simple_domain" and any barrier or amplification path
                // are left as they are.
                if (path.contains("simple") || path.contains("falling") || path.contains("blossom")
                        || path.contains("amplification") || path.contains("barrier")) {
                    continue;
                }
                if (unlocked) {
                    awardAdvancement(player, advancement);
                } else {
                    revokeAdvancement(player, advancement);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Refreshes the progression, then tells whether Domain Expansion is unlocked
     * in the custom progression for a player who is not a gambler or lawyer user.
     */
    public static boolean hasCustomDomainExpansionUnlock(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        // The refresh runs first so the answer reflects current progression, which makes every
        // call a full recompute.
        applyVanillaAdvancementProgression(player, false);
        return RPGData.hasSkill(player, "domain_expansion") && !isRestlessGamblerOrLawyer(player);
    }

    /** Temporarily prepares the JJC variables so the native Domain Expansion cast can go through. */
    public static void primeNativeDomainExpansionCast(ServerPlayer player) {
        if (player == null) {
            return;
        }
        applyVanillaAdvancementProgression(player, false);
        if (!RPGData.hasSkill(player, "domain_expansion") || isRestlessGamblerOrLawyer(player)) {
            return;
        }
        // Short windows for the native domain cooldown and for restoring the progression afterwards.
        player.getPersistentData().m_128405_("jjces_allow_native_domain_cooldown_ticks", 120);
        player.getPersistentData().m_128405_("jjces_restore_advancement_progression_ticks", 4);
        // The JJC domain advancements are awarded, the level is lifted to at least 20, the select
        // costs and power change are zeroed and fame is raised before the sync. The tick handler
        // reruns the progression refresh on the fourth tick, which rewrites the grade-derived
        // level, clears fame and re-enforces the advancements.
        enforceJjcDomainExpansionAdvancements(player, true);
        Object vars = getVars(player);
        if (vars != null) {
            setNumber(vars, "PlayerLevel", Math.max(getDouble(vars, "PlayerLevel", 0.0), 20.0));
            setNumber(vars, "PlayerSelectCurseTechniqueCost", 0.0D);
            setNumber(vars, "PlayerSelectCurseTechniqueCostOrgin", 0.0D);
            setNumber(vars, "PlayerCursePowerChange", 0.0D);
            temporarilyRaiseJjcFameForDomainCast(vars);
            syncJjcVars(vars, player);
        }
    }

    /**
     * Re-runs the custom progression refresh, which resets the level and fame
     * that the domain cast primer raised.
     */
    public static void restoreCustomProgressionAfterNativeDomainCast(ServerPlayer player) {
        if (player == null) {
            return;
        }
        applyVanillaAdvancementProgression(player, false);
    }

    /**
     * Sets every numeric fame field to 999999; the next fame clear or progression refresh sets
     * them back to 0.
     */
    private static void temporarilyRaiseJjcFameForDomainCast(Object vars) {
        if (vars == null) {
            return;
        }
        try {
            for (Field field : vars.getClass().getFields()) {
                String name = field.getName() == null ? "" : field.getName().toLowerCase(Locale.ROOT);
                if (name.contains("fame")) {
                    setNumber(vars, field.getName(), 999999.0D);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Keeps the JJC cursed energy maximum at least at the value its level formula
     * gives for the baseline capacity, plus the Cursed Circulation reserve bonus.
     */
    private static void maintainJjcCursedEnergyCapacity(ServerPlayer player, Object vars) {
        if (vars == null || player == null) {
            return;
        }
        double baseline;
        if (isHeavenlyRestrictionUser(player)) {
            // Heavenly Restriction users get a fixed small baseline.
            baseline = HR_CURSED_ENERGY_BASE;
        } else {
            double technique = getDouble(vars, "PlayerCurseTechnique", 0.0D);
            // A player who is not Heavenly Restriction and has no positive technique value is left
            // alone.
            if (technique <= 0.0D) {
                return;
            }
            // Technique 5 uses 400, all others 200.
            baseline = Math.round(technique) == 5L ? 400.0D : 200.0D;
        }

        double former = getDouble(vars, "PlayerCursePowerFormer", 0.0D);
        // PlayerCursePowerFormer is raised to the baseline when it is lower and never lowered.
        if (former < baseline) {
            former = baseline;
            setNumber(vars, "PlayerCursePowerFormer", former);
        }
        // The level is floored at 1, so a missing or zero PlayerLevel still gives round(3 / 1.1) =
        // 3 times the base. Example: technique 5 at level 9 gives 400 × round(11 / 1.1) = 400 × 10
        // = 4000, plus the circulation bonus. The max is only ever raised here, so a higher
        // existing max is kept.
        double level = Math.max(1.0D, getDouble(vars, "PlayerLevel", 1.0D));
        double nativeMax = former * Math.round((2.0D + level) / 1.1D);
        // Cursed Circulation: add the bonus max CE on top of the formula value.
        nativeMax += ccCeReserveBonus(player);
        if (getDouble(vars, "PlayerCursePowerMAX", 0.0D) < nativeMax) {
            setNumber(vars, "PlayerCursePowerMAX", nativeMax);
        }
    }

    /**
     * The index in this array equals the rank from jjcGradeRankForGradeName, so the order must
     * match that ranking or the wrong rungs are awarded.
     */
    private static final String[] JJC_GRADE_ADVANCEMENT_ORDER = new String[]{
            "sorcerer_grade_4",
            "sorcerer_grade_3",
            "sorcerer_grade_2_semi",
            "sorcerer_grade_2",
            "sorcerer_grade_1_semi",
            "sorcerer_grade_1",
            "sorcerer_grade_special"
    };

    private static final boolean PROMPT_UNTIL_INNATE_CHOSEN = true;

    /**
     * NBT key of the command-opened selection window. While it is above 0,
     * shouldForceOpenInnateMenu reports true and the tick handler resends refreshes.
     */
    public static final String COMMAND_OPEN_SELECT_TICKS = "jjces_rpg_command_open_select_ticks";

    /**
     * A rank from 0 to 6 in the order of JJC_GRADE_ADVANCEMENT_ORDER. Semi grades are matched with
     * contains and full grades with equals, so "Semi Grade 1" gets 4 and "Grade 1" gets 5; an
     * unknown name gets 0.
     */
    private static int jjcGradeRankForGradeName(String grade) {
        String g = grade == null ? "" : grade.toLowerCase(Locale.ROOT);
        if (g.contains("special")) return 6;
        if (g.contains("semi grade 1")) return 4;
        if (g.equals("grade 1")) return 5;
        if (g.contains("semi grade 2")) return 2;
        if (g.equals("grade 2")) return 3;
        if (g.equals("grade 3")) return 1;
        return 0;
    }

    /**
     * Do not only grant advancements. Vanilla advancements are sticky, so if
     * someone sets grade back to 0 or lowers the grade, the old JJC grade
     * advancement must be revoked manually.
     */
    private static void enforceJjcSorcererGradeAdvancements(ServerPlayer player, String grade) {
        if (player == null || player.m_20194_() == null) return;
        int rank = jjcGradeRankForGradeName(grade);
        try {
            for (int i = 0; i < JJC_GRADE_ADVANCEMENT_ORDER.length; i++) {
                Advancement advancement = player.m_20194_()
                        .m_129889_()
                        .m_136041_(new ResourceLocation("jujutsucraft", JJC_GRADE_ADVANCEMENT_ORDER[i]));
                if (advancement == null) continue;
                // Every rung up to the rank is held and every rung above it is removed. Example:
                // Semi Grade 2 (rank 2) keeps grade_4, grade_3 and grade_2_semi and revokes the
                // four above.
                if (i <= rank) awardAdvancement(player, advancement);
                else revokeAdvancement(player, advancement);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * RCT advancement 1 from level 1 and RCT advancement 2 from level 2; a level of 5 holds both.
     */
    private static void enforceJjcRctAdvancements(ServerPlayer player, int rctLevel) {
        enforceExactJjcAdvancement(player, "reverse_cursed_technique_1", rctLevel >= 1);
        enforceExactJjcAdvancement(player, "reverse_cursed_technique_2", rctLevel >= 2);
    }

    /**
     * Looks up jujutsucraft:<path>. A missing advancement is skipped, so an id that JJC does not
     * define is simply not enforced.
     */
    private static void enforceExactJjcAdvancement(ServerPlayer player, String path, boolean unlocked) {
        if (player == null || player.m_20194_() == null || path == null) return;
        try {
            Advancement advancement = player.m_20194_()
                    .m_129889_()
                    .m_136041_(new ResourceLocation("jujutsucraft", path));
            if (advancement == null) return;
            if (unlocked) awardAdvancement(player, advancement);
            else revokeAdvancement(player, advancement);
        } catch (Throwable ignored) {
        }
    }

    private static void enforceJjcPhysicalGiftedAdvancement(ServerPlayer player, boolean unlocked) {
        enforceExactJjcAdvancement(player, "completely_physically_gifted", unlocked);
    }

    private static void enforceJjcAdvancementByName(ServerPlayer player, boolean unlocked, String... containsAll) {
        enforceJjcAdvancementByAnyName(player, unlocked, new String[][]{containsAll});
    }

    private static void enforceJjcAdvancementByAnyName(ServerPlayer player, boolean unlocked, String[][] anyContainsAll) {
        if (player == null || player.m_20194_() == null || anyContainsAll == null) return;
        try {
            for (Advancement advancement : player.m_20194_().m_129889_().m_136028_()) {
                if (advancement == null || advancement.m_138327_() == null) continue;
                ResourceLocation id = advancement.m_138327_();
                if (!"jujutsucraft".equals(id.m_135827_())) continue;
                String path = id.m_135815_().toLowerCase(Locale.ROOT);
                boolean match = false;
                for (String[] group : anyContainsAll) {
                    if (containsAll(path, group)) {
                        match = true;
                        break;
                    }
                }
                if (!match) continue;
                if (unlocked) awardAdvancement(player, advancement);
                else revokeAdvancement(player, advancement);
            }
        } catch (Throwable ignored) {
        }
    }

    private static boolean containsAll(String haystack, String... needles) {
        if (haystack == null || needles == null) return false;
        String h = haystack.toLowerCase(Locale.ROOT);
        for (String needle : needles) {
            if (needle == null || needle.isBlank()) continue;
            if (!h.contains(needle.toLowerCase(Locale.ROOT))) return false;
        }
        return true;
    }

    /**
     * True as soon as one listed id exists and is done. Ids that are unknown or fail to parse are
     * skipped without ending the check.
     */
    private static boolean hasAnyAdvancement(ServerPlayer player, String... ids) {
        if (player == null || player.m_20194_() == null || ids == null) return false;
        for (String id : ids) {
            try {
                Advancement advancement = player.m_20194_()
                        .m_129889_()
                        .m_136041_(new ResourceLocation(id));
                if (advancement != null && player.m_8960_().m_135996_(advancement).m_8193_()) return true;
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    /**
     * Does nothing for an advancement whose progress already reports done; otherwise it passes
     * each criterion from m_8219_() to m_135988_. Errors are swallowed.
     */
    private static void awardAdvancement(ServerPlayer player, Advancement advancement) {
        if (player == null || advancement == null) return;
        try {
            AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
            if (progress.m_8193_()) return;
            for (String criterion : progress.m_8219_()) {
                player.m_8960_().m_135988_(advancement, criterion);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * The mirror of awardAdvancement: an advancement not yet done is left alone; otherwise each
     * criterion from m_8220_() is passed to m_135998_.
     */
    private static void revokeAdvancement(ServerPlayer player, Advancement advancement) {
        if (player == null || advancement == null) return;
        try {
            AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
            if (!progress.m_8193_()) return;
            for (String criterion : progress.m_8220_()) {
                player.m_8960_().m_135998_(advancement, criterion);
            }
        } catch (Throwable ignored) {
        }
    }

    private static void preserveGetoStoredCursesBeforeDeathReapply(PlayerEvent.Clone event, ServerPlayer newPlayer) {
        if (event == null || newPlayer == null || !event.isWasDeath()) return;
        if (!isCursedSpiritManipulationPlayer(event.getOriginal()) && !isCursedSpiritManipulationPlayer(newPlayer)) return;

        CompoundTag snapshot = new CompoundTag();
        copyGetoPersistentDeathData(event.getOriginal().getPersistentData(), snapshot);

        boolean revivedCaps = false;
        try {
            event.getOriginal().reviveCaps();
            revivedCaps = true;
        } catch (Throwable ignored) {
        }

        try {
            if (event.getOriginal() instanceof ServerPlayer oldPlayer) {
                Object oldVars = getVars(oldPlayer);
                Object newVars = getVars(newPlayer);
                CompoundTag varsSnapshot = snapshotCsmJjcVars(oldVars);
                if (!varsSnapshot.m_128456_()) snapshot.m_128365_("vars", varsSnapshot);
                copyCsmJjcVars(oldVars, newVars);
                syncJjcVars(newVars, newPlayer);
            }
        } catch (Throwable ignored) {
        } finally {
            if (revivedCaps) {
                try {
                    event.getOriginal().invalidateCaps();
                } catch (Throwable ignored) {
                }
            }
        }

        if (!snapshot.m_128456_()) {
            newPlayer.getPersistentData().m_128365_("jjces_csm_death_preserve", snapshot);
            newPlayer.getPersistentData().m_128405_("jjces_csm_death_restore_ticks", 80);
        }
    }

    private static void restorePreservedGetoStoredCurses(ServerPlayer player) {
        if (player == null) return;
        CompoundTag snapshot = player.getPersistentData().m_128469_("jjces_csm_death_preserve");
        if (snapshot == null || snapshot.m_128456_()) return;
        if (!isCursedSpiritManipulationPlayer(player)) return;

        CompoundTag persistent = snapshot.m_128469_("persistent");
        if (persistent != null && !persistent.m_128456_()) {
            for (String key : persistent.m_128431_()) {
                try {
                    Tag value = persistent.m_128423_(key);
                    if (value != null) player.getPersistentData().m_128365_(key, value.m_6426_());
                } catch (Throwable ignored) {
                }
            }
        }

        Object vars = getVars(player);
        if (vars != null) {
            restoreCsmJjcVars(vars, snapshot.m_128469_("vars"));
            syncJjcVars(vars, player);
        }
    }

    private static void copyGetoPersistentDeathData(CompoundTag from, CompoundTag snapshot) {
        if (from == null || snapshot == null) return;
        CompoundTag persistent = new CompoundTag();
        for (String key : from.m_128431_()) {
            String lower = key == null ? "" : key.toLowerCase(Locale.ROOT);
            if (!shouldPreserveCsmName(lower)) continue;
            try {
                Tag value = from.m_128423_(key);
                if (value != null) persistent.m_128365_(key, value.m_6426_());
            } catch (Throwable ignored) {
            }
        }
        if (!persistent.m_128456_()) snapshot.m_128365_("persistent", persistent);
    }

    private static CompoundTag snapshotCsmJjcVars(Object vars) {
        CompoundTag out = new CompoundTag();
        if (vars == null) return out;
        for (Field field : vars.getClass().getFields()) {
            if (field == null || Modifier.isStatic(field.getModifiers())) continue;
            String name = field.getName();
            if (!shouldPreserveCsmField(name)) continue;
            try {
                Object value = field.get(vars);
                CompoundTag encoded = encodeSimpleCsmValue(value);
                if (!encoded.m_128456_()) out.m_128365_(name, encoded);
            } catch (Throwable ignored) {
            }
        }
        return out;
    }

    private static void copyCsmJjcVars(Object oldVars, Object newVars) {
        if (oldVars == null || newVars == null) return;
        for (Field oldField : oldVars.getClass().getFields()) {
            if (oldField == null || Modifier.isStatic(oldField.getModifiers())) continue;
            String name = oldField.getName();
            if (!shouldPreserveCsmField(name)) continue;
            try {
                Field newField = newVars.getClass().getField(name);
                if (newField == null || Modifier.isStatic(newField.getModifiers())) continue;
                Object value = oldField.get(oldVars);
                if (!isMeaningfulCsmStoredValue(value)) continue;
                copySimpleCsmValue(newField, newVars, value);
            } catch (Throwable ignored) {
            }
        }
    }

    private static void restoreCsmJjcVars(Object vars, CompoundTag varsSnapshot) {
        if (vars == null || varsSnapshot == null || varsSnapshot.m_128456_()) return;
        for (String name : varsSnapshot.m_128431_()) {
            if (!shouldPreserveCsmField(name)) continue;
            try {
                Field field = vars.getClass().getField(name);
                if (field == null || Modifier.isStatic(field.getModifiers())) continue;
                decodeSimpleCsmValue(field, vars, varsSnapshot.m_128469_(name));
            } catch (Throwable ignored) {
            }
        }
    }

    private static CompoundTag encodeSimpleCsmValue(Object value) {
        CompoundTag tag = new CompoundTag();
        if (!isMeaningfulCsmStoredValue(value)) return tag;
        if (value instanceof Boolean b) {
            tag.m_128359_("type", "boolean");
            tag.m_128379_("value", b);
        } else if (value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long) {
            tag.m_128359_("type", "long");
            tag.m_128356_("value", ((Number) value).longValue());
        } else if (value instanceof Float || value instanceof Double) {
            tag.m_128359_("type", "double");
            tag.m_128347_("value", ((Number) value).doubleValue());
        } else if (value instanceof String s) {
            if (s.isBlank()) return new CompoundTag();
            tag.m_128359_("type", "string");
            tag.m_128359_("value", s);
        }
        return tag;
    }

    private static void decodeSimpleCsmValue(Field field, Object target, CompoundTag encoded) {
        if (field == null || target == null || encoded == null || encoded.m_128456_()) return;
        try {
            Class<?> type = field.getType();
            String storedType = encoded.m_128461_("type");
            if (type == boolean.class || type == Boolean.class) {
                if ("boolean".equals(storedType)) field.set(target, encoded.m_128471_("value"));
                else if ("long".equals(storedType)) field.set(target, encoded.m_128454_("value") != 0L);
                else if ("double".equals(storedType)) field.set(target, encoded.m_128459_("value") != 0.0D);
            } else if (type == byte.class || type == Byte.class) {
                field.set(target, (byte) encoded.m_128454_("value"));
            } else if (type == short.class || type == Short.class) {
                field.set(target, (short) encoded.m_128454_("value"));
            } else if (type == int.class || type == Integer.class) {
                field.set(target, (int) encoded.m_128454_("value"));
            } else if (type == long.class || type == Long.class) {
                field.set(target, encoded.m_128454_("value"));
            } else if (type == float.class || type == Float.class) {
                field.set(target, (float) encoded.m_128459_("value"));
            } else if (type == double.class || type == Double.class) {
                field.set(target, encoded.m_128459_("value"));
            } else if (type == String.class) {
                field.set(target, encoded.m_128461_("value"));
            }
        } catch (IllegalAccessException | IllegalArgumentException ignored) {
        }
    }

    private static void copySimpleCsmValue(Field field, Object target, Object value) throws IllegalAccessException {
        if (field == null || target == null || value == null) return;
        Class<?> type = field.getType();
        if (type == String.class) {
            field.set(target, String.valueOf(value));
        } else if (type == boolean.class || type == Boolean.class) {
            if (value instanceof Boolean b) field.set(target, b);
            else if (value instanceof Number n) field.set(target, n.doubleValue() != 0.0D);
        } else if (value instanceof Number n) {
            if (type == double.class || type == Double.class) field.set(target, n.doubleValue());
            else if (type == float.class || type == Float.class) field.set(target, n.floatValue());
            else if (type == int.class || type == Integer.class) field.set(target, n.intValue());
            else if (type == long.class || type == Long.class) field.set(target, n.longValue());
            else if (type == short.class || type == Short.class) field.set(target, n.shortValue());
            else if (type == byte.class || type == Byte.class) field.set(target, n.byteValue());
        }
    }

    private static boolean isMeaningfulCsmStoredValue(Object value) {
        if (value == null) return false;
        if (value instanceof String s) return !s.isBlank() && !"null".equalsIgnoreCase(s);
        if (value instanceof Boolean b) return b;
        if (value instanceof Number n) return Math.abs(n.doubleValue()) > 0.0001D;
        return false;
    }

    private static boolean shouldPreserveCsmField(String name) {
        if (name == null || name.isBlank()) return false;
        String lower = name.toLowerCase(Locale.ROOT);
        if (isCommonTransientJjcField(lower)) return false;
        if (shouldPreserveCsmName(lower)) return true;
        // Numbered slot-like names (e.g. stored/capture entries with an index) also count as stored spirit data.
        return lower.matches(".*(slot|stock|stored|storage|capture|captured|absorb|absorbed|summon|entity|mob)[_a-z]*[0-9]+.*")
                || lower.matches(".*[0-9]+[_a-z]*(slot|stock|stored|storage|capture|captured|absorb|absorbed|summon|entity|mob).*");
    }

    private static boolean shouldPreserveCsmName(String lower) {
        if (lower == null || lower.isBlank()) return false;
        return lower.contains("geto")
                || lower.contains("kenjaku")
                || lower.contains("csm")
                || lower.contains("cursedspirit")
                || lower.contains("cursed_spirit")
                || lower.contains("curse_spirit")
                || lower.contains("cursemanip")
                || lower.contains("curse_manip")
                || lower.contains("spiritmanip")
                || lower.contains("spirit_manip")
                || lower.contains("uzumaki")
                || ((lower.contains("curse") || lower.contains("spirit"))
                && (lower.contains("stored")
                || lower.contains("storage")
                || lower.contains("stock")
                || lower.contains("slot")
                || lower.contains("capture")
                || lower.contains("captured")
                || lower.contains("absorb")
                || lower.contains("absorbed")
                || lower.contains("summon")
                || lower.contains("inventory")
                || lower.contains("previous")
                || lower.contains("next")));
    }

    private static boolean isCommonTransientJjcField(String lower) {
        if (lower == null) return true;
        return lower.equals("playercursepower")
                || lower.equals("playercursepowermax")
                || lower.equals("playercursetechnique")
                || lower.equals("playercursetechnique2")
                || lower.equals("playerselectcursetechnique")
                || lower.equals("playerselectcursetechniquename")
                || lower.equals("playerselectcursetechniquecost")
                || lower.equals("playerselectcursetechniquecostorgin")
                || lower.equals("overlaycursepower")
                || lower.equals("overlaycost")
                || lower.equals("secondtechnique")
                || lower.equals("physicalattack")
                || lower.equals("passivetechnique")
                || lower.equals("nochangetechnique")
                || lower.contains("cooldown")
                || lower.contains("press")
                || lower.contains("domain")
                || lower.contains("simpledomain")
                || lower.contains("guard")
                || lower.contains("health")
                || lower.contains("overlay")
                || lower.contains("timer")
                || lower.contains("tick");
    }

    private static boolean isCursedSpiritManipulationPlayer(Entity entity) {
        if (!(entity instanceof ServerPlayer player)) return false;
        String kit = RPGData.selectedKit(player);
        if (kit != null) {
            String lowerKit = kit.toLowerCase(Locale.ROOT);
            if (lowerKit.equals("geto")
                    || lowerKit.equals("cursed_spirit_manipulation")
                    || lowerKit.contains("geto")
                    || lowerKit.contains("cursed_spirit")) return true;
        }
        int base = currentTechniqueBase(player);
        if (base == 1800) return true;
        String varsText = allJjcVariableText(player);
        return varsText.contains("geto")
                || varsText.contains("cursed spirit manipulation")
                || varsText.contains("curse spirit manipulation")
                || varsText.contains("uzumaki");
    }

    /**
     * Removes jjces_csm_death_restore_ticks and jjces_csm_death_preserve from persistent data; the
     * tick handler calls this on every tick.
     */
    private static void clearAddonCsmPreservationTags(ServerPlayer player) {
        if (player == null) return;
        CompoundTag data = player.getPersistentData();
        data.m_128473_("jjces_csm_death_restore_ticks");
        data.m_128473_("jjces_csm_death_preserve");
    }

    /**
     * Picks one of two reapply paths by kit id. Kits whose id names cursed spirit manipulation
     * skip JJC's select procedure; every other kit goes through the full applyChosenKitToJjc.
     */
    private static void reapplyChosenKitSafelyAfterLoginOrRespawn(ServerPlayer player) {
        if (player == null) return;
        if (isSelectedCursedSpiritManipulationKit(player)) {
            // Cursed spirit manipulation kits are refreshed without going through the native select route.
            refreshChosenKitWithoutNativeSelect(player);
        } else {
            reapplyChosenKitIfPresent(player);
        }
    }



    /**
     * Matches on the stored kit id only, by the listed equals and substring tests; a blank or
     * missing kit gives false.
     */
    private static boolean isSelectedCursedSpiritManipulationKit(ServerPlayer player) {
        if (player == null) {
            return false;
        }

        String kit = RPGData.selectedKit(player);

        if (kit == null || kit.isBlank()) {
            return false;
        }

        String lower = kit.toLowerCase(Locale.ROOT);

        return lower.equals("geto")
                || lower.equals("cursed_spirit_manipulation")
                || lower.contains("geto")
                || lower.contains("cursed_spirit")
                || lower.contains("curse_spirit");
    }

    /**
     * Like reapplyChosenKitIfPresent, but instead of JJC's select procedure it only rewrites the
     * technique value, the second technique and the overlay labels. PassiveTechnique, charge and
     * power change keep their values, and then slot 1 is selected.
     */
    private static void refreshChosenKitWithoutNativeSelect(ServerPlayer player) {
        KitInfo kit = kitById(RPGData.selectedKit(player));

        if (kit == null) {
            return;
        }

        // Only a non-blank race can invalidate a stored kit; in that case the kit and its bindings
        // are cleared and the player is told to choose again.
        if (!RPGData.race(player).isBlank() && !isKitAllowedForRace(player, kit)) {
            RPGData.setSelectedKit(player, "");
            RPGData.clearMoveBindings(player);
            player.m_213846_(Component.m_237113_(
                    "Your stored CT was incompatible with your race and was cleared. Choose a valid CT."
            ));
            return;
        }

        forceSorcererFlag(player);

        // Claims again on every reapply, so ClaimedInnatesData lists the stored kit for this
        // player.
        if (player.m_20194_() != null) {
            ClaimedInnatesData.get(player.m_20194_()).claim(player, kit.id());
        }

        Object vars = getVars(player);

        if (vars != null) {
            double selectedCt = compactTechniqueValue(getDouble(vars, "PlayerCurseTechnique", 0.0), kit.base());

            // An empty or placeholder technique value falls back to the kit's own base.
            if (selectedCt <= 0.0 || Math.round(selectedCt) == Math.round(LEGACY_PHYSICAL_ATTACK_TECHNIQUE)) {
                selectedCt = kit.base() / 100.0;
            }

            setNumber(vars, "PlayerCurseTechnique", selectedCt);
            setNumber(vars, "PlayerCurseTechnique2", 0.0);
            setBoolean(vars, "SecondTechnique", false);
            setString(vars, "OverlayCursePower", "Curse Power");
            setString(vars, "OverlayCost", "Cost");

            syncJjcVars(vars, player);
        }

        setSelectedMoveSlot(player, 1);
    }

    /**
     * Reapplies the stored kit through the full native select path, with the same race check and
     * reclaim as the path for cursed spirit manipulation kits.
     */
    private static void reapplyChosenKitIfPresent(ServerPlayer player) {
        KitInfo kit = kitById(RPGData.selectedKit(player));

        if (kit == null) {
            return;
        }

        if (!RPGData.race(player).isBlank() && !isKitAllowedForRace(player, kit)) {
            RPGData.setSelectedKit(player, "");
            RPGData.clearMoveBindings(player);
            player.m_213846_(Component.m_237113_(
                    "Your stored CT was incompatible with your race and was cleared. Choose a valid CT."
            ));
            return;
        }

        forceSorcererFlag(player);

        if (player.m_20194_() != null) {
            ClaimedInnatesData.get(player.m_20194_()).claim(player, kit.id());
        }

        applyChosenKitToJjc(player, kit);
    }

    /**
     * Every living entity's experience drop is set to 0, players and mobs alike.
     */
    @SubscribeEvent
    public static void onXpDrop(LivingExperienceDropEvent event) {
        event.setDroppedExperience(0);
    }

    /**
     * Runs at LOWEST priority, after other listeners of the same event. It handles kills by a
     * server player of a jujutsucraft entity whose type path contains curse, spirit or
     * finger_bearer: fame is zeroed and synced, then the progression refresh rewrites PlayerLevel
     * from the advancement grade.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onCursedSpiritDeathSuppressFame(LivingDeathEvent event) {
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)) {
            return;
        }

        ResourceLocation typeId = BuiltInRegistries.f_256780_.m_7981_(event.getEntity().m_6095_());

        if (typeId == null || !"jujutsucraft".equals(typeId.m_135827_())) {
            return;
        }

        String path = typeId.m_135815_().toLowerCase(Locale.ROOT);

        if (!path.contains("curse") && !path.contains("spirit") && !path.contains("finger_bearer")) {
            return;
        }

        Object vars = getVars(player);
        clearJjcFame(vars);
        syncJjcVars(vars, player);
        applyVanillaAdvancementProgression(player, false);
    }

    /**
     * Server side, END phase only. Each tick counts down the persistent NBT timers (initial sync,
     * forced innate prompt, command-opened selector, generic prompt, starter sweep, post-domain
     * restore) and resends the menu refresh on their schedules. It then runs the periodic upkeep:
     * fame cleared every 20 ticks, progression refreshed with notify every 80, Physical Gifted
     * orbs removed every 20 for Heavenly Restriction users, and finally the quickcast grace
     * counter.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        int initialSyncTicks = player.getPersistentData().m_128451_("jjces_rpg_initial_sync_ticks");

        if (initialSyncTicks > 0) {
            initialSyncTicks--;
            player.getPersistentData().m_128405_("jjces_rpg_initial_sync_ticks", initialSyncTicks);

            // A refresh fires when the decremented count reaches 20 or 1. A start of 80 sends at
            // 60 and 79 ticks; a start of 20 sends only once, at 19 ticks, because the count never
            // equals 20 after decrementing.
            if (initialSyncTicks == 20 || initialSyncTicks == 1) {
                RpgMenuActionPacket.sendRefresh(player);
            }
        }

        // While no kit is chosen, a refresh also goes out whenever f_19797_ is a multiple of 40,
        // whatever the timers show.
        if (needsInnateSelection(player) && player.f_19797_ % 40 == 0) {
            RpgMenuActionPacket.sendRefresh(player);
        }

        int forceOpenTicks = player.getPersistentData().m_128451_("jjces_rpg_force_open_ticks");

        if (forceOpenTicks > 0) {
            // Picking a kit in the middle of the countdown ends the forced prompt at once.
            if (!needsInnateSelection(player)) {
                player.getPersistentData().m_128405_("jjces_rpg_force_open_ticks", 0);
                player.getPersistentData().m_128379_("jjces_rpg_force_open_menu", false);
            } else {
                player.getPersistentData().m_128405_("jjces_rpg_force_open_ticks", forceOpenTicks - 1);

                // Refreshes go out on multiples of 20 and on the last three counts, read before
                // the decrement: a 160-tick window sends at 160, 140, …, 20 and then at 3, 2 and
                // 1, eleven refreshes in all.
                if (forceOpenTicks % 20 == 0 || forceOpenTicks <= 3) {
                    RpgMenuActionPacket.sendRefresh(player);
                }
            }
        }

        int commandOpenTicks = player.getPersistentData().m_128451_(COMMAND_OPEN_SELECT_TICKS);

        if (commandOpenTicks > 0) {
            player.getPersistentData().m_128405_(COMMAND_OPEN_SELECT_TICKS, commandOpenTicks - 1);

            // The 100-tick command window gives refreshes at 100, 80, 60, 40, 20, 3, 2 and 1.
            if (commandOpenTicks % 20 == 0 || commandOpenTicks <= 3) {
                RpgMenuActionPacket.sendRefresh(player);
            }
        }

        int genericPromptTicks = player.getPersistentData().m_128451_("jjces_rpg_prompt_menu_ticks");

        // The generic prompt timer follows the same refresh schedule as the two windows above.
        if (genericPromptTicks > 0) {
            player.getPersistentData().m_128405_("jjces_rpg_prompt_menu_ticks", genericPromptTicks - 1);

            if (genericPromptTicks % 20 == 0 || genericPromptTicks <= 3) {
                RpgMenuActionPacket.sendRefresh(player);
            }
        }

        int starterCleanupTicks = player.getPersistentData().m_128451_("jjces_starter_item_cleanup_ticks");

        // The starter sweep runs on every tick of its window, not only at the end, so items that
        // appear late are still removed.
        if (starterCleanupTicks > 0) {
            removeJjcStarterSelectionItems(player);
            player.getPersistentData().m_128405_("jjces_starter_item_cleanup_ticks", starterCleanupTicks - 1);
        }

        clearAddonCsmPreservationTags(player);

        int restoreProgressionTicks = player.getPersistentData()
                .m_128451_("jjces_restore_advancement_progression_ticks");

        if (restoreProgressionTicks > 0) {
            player.getPersistentData()
                    .m_128405_("jjces_restore_advancement_progression_ticks", restoreProgressionTicks - 1);

            // The restore fires on the tick where the counter reads 1, so the 4 set by
            // primeNativeDomainExpansionCast restores on the fourth tick.
            if (restoreProgressionTicks <= 1) {
                restoreCustomProgressionAfterNativeDomainCast(player);
            }
        }

        // Fame is zeroed every 20 ticks whatever raised it.
        if (player.f_19797_ % 20 == 0) {
            Object vars = getVars(player);
            clearJjcFame(vars);
            syncJjcVars(vars, player);
        }

        // A full progression refresh every 80 ticks with notify, so a grade change from any source
        // is announced within that interval.
        if (player.f_19797_ % 80 == 0) {
            applyVanillaAdvancementProgression(player, true);
        }

        // Heavenly Restriction users lose Physical Gifted orb items every 20 ticks, from inventory
        // and equipment alike.
        if (("heavenly_restriction".equals(RPGData.selectedKit(player)) || isHeavenlyRestrictionUser(player))
                && player.f_19797_ % 20 == 0) {
            removePhysicallyGiftedOrbItems(player);
        }

        player.getPersistentData().m_128473_("jjces_ce_cap_sync_ticks");

        // When CombatController handles a quickcast release this tick, the handler returns here
        // and the quickcast counter below is left as it is.
        if (CombatController.tickRpgQuickcastReleaseCleanup(player)) {
            return;
        }

        // Holding the quickcast key keeps a small grace window alive; releasing lets it count down.
        int quickTicks = player.getPersistentData().m_128451_("jjces_rpg_quickcast_ticks");

        // Holding keeps the counter at 4 or more; after release it falls by one per tick, so
        // selectedMoveKey and skipDisallowedPhysicalSelectionAfterNativeChange still see quickcast
        // for up to 4 ticks.
        if (player.getPersistentData().m_128471_("jjces_rpg_holding_quickcast")) {
            player.getPersistentData().m_128405_("jjces_rpg_quickcast_ticks", Math.max(quickTicks, 4));
        } else if (quickTicks > 0) {
            player.getPersistentData().m_128405_("jjces_rpg_quickcast_ticks", quickTicks - 1);
        }
    }

    /**
     * True during a command-opened window or while no kit is chosen. The second test runs
     * forceSorcererFlag through needsInnateSelection.
     */
    public static boolean shouldForceOpenInnateMenu(ServerPlayer player) {
        if (player == null) {
            return false;
        }

        if (player.getPersistentData().m_128451_(COMMAND_OPEN_SELECT_TICKS) > 0) {
            return true;
        }

        return needsInnateSelection(player);
    }

    /**
     * Opens a 100-tick window in which shouldForceOpenInnateMenu answers true and sends one
     * refresh now; the tick handler repeats it on schedule.
     */
    public static void requestSelectionScreenViaCommand(ServerPlayer player) {
        if (player == null) {
            return;
        }

        player.getPersistentData().m_128405_(COMMAND_OPEN_SELECT_TICKS, 100);

        RpgMenuActionPacket.sendRefresh(player);
    }

    /**
     * Only reads: no timer or flag is cleared, so every call gives the same answer as
     * shouldForceOpenInnateMenu.
     */
    public static boolean consumeForceOpenMenu(ServerPlayer player) {
        return shouldForceOpenInnateMenu(player);
    }

    /**
     * A blank stored kit means the selection is still needed. forceSorcererFlag runs first, so
     * even this query writes the race into RPGData and can push PlayerProfession to JJC.
     */
    public static boolean needsInnateSelection(ServerPlayer player) {
        if (player == null) {
            return false;
        }

        forceSorcererFlag(player);

        return RPGData.selectedKit(player).isBlank();
    }

    /**
     * The max keeps a longer running window rather than shortening it: 40 remaining becomes 160,
     * while 200 stays 200.
     */
    private static void scheduleInnateSelectionPrompt(ServerPlayer player) {
        if (player == null) {
            return;
        }

        player.getPersistentData().m_128379_("jjces_rpg_seen_first_join_menu", true);
        player.getPersistentData().m_128379_("jjces_rpg_force_open_menu", true);
        player.getPersistentData().m_128405_(
                "jjces_rpg_force_open_ticks",
                Math.max(player.getPersistentData().m_128451_("jjces_rpg_force_open_ticks"), 160)
        );
    }

    private static void scheduleGenericMenuPrompt(ServerPlayer player) {
        if (player == null) {
            return;
        }

        player.getPersistentData().m_128405_(
                "jjces_rpg_prompt_menu_ticks",
                Math.max(player.getPersistentData().m_128451_("jjces_rpg_prompt_menu_ticks"), 80)
        );
    }

    /**
     * Records what the player holds now through StarterItemCleanup, extends the sweep window to at
     * least 80 ticks and sweeps once at once, orbs included. Later sweeps remove only starter
     * items that were not in that record.
     */
    private static void scheduleStarterItemCleanup(ServerPlayer player) {
        if (player == null) {
            return;
        }

        StarterItemCleanup.rememberHeldStacks(player);
        player.getPersistentData().m_128405_(
                "jjces_starter_item_cleanup_ticks",
                Math.max(player.getPersistentData().m_128451_("jjces_starter_item_cleanup_ticks"), 80)
        );

        removeJjcStarterSelectionItems(player);
        removePhysicallyGiftedOrbItems(player);
    }

    /**
     * Empties every inventory and equipment slot that holds a starter item not held when the sweep
     * was scheduled.
     */
    private static void removeJjcStarterSelectionItems(ServerPlayer player) {
        if (player == null) {
            return;
        }

        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);

            if (isJjcStarterSelectionItem(stack) && !StarterItemCleanup.heldBefore(player, stack)) {
                player.m_150109_().m_6836_(i, ItemStack.f_41583_);
            }
        }

        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack equipped = player.m_6844_(slot);

            if (isJjcStarterSelectionItem(equipped) && !StarterItemCleanup.heldBefore(player, equipped)) {
                player.m_8061_(slot, ItemStack.f_41583_);
            }
        }
    }

    /**
     * Decides by the jujutsucraft item id path, the hover name and the NBT text. Stored-curse
     * items are excluded first. After that, any path with a broad keyword such as book, armor,
     * sword or robe counts, so most jujutsucraft equipment and weapons match.
     */
    private static boolean isJjcStarterSelectionItem(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }

        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());

        if (id == null || !"jujutsucraft".equals(id.m_135827_())) {
            return false;
        }

        String path = id.m_135815_().toLowerCase(Locale.ROOT);
        String display = stack.m_41786_() == null ? "" : stack.m_41786_().getString().toLowerCase(Locale.ROOT);
        String nbt = stack.m_41782_() && stack.m_41783_() != null
                ? stack.m_41783_().toString().toLowerCase(Locale.ROOT)
                : "";

        // Stored curses from cursed spirit manipulation are never starter items.
        if (looksLikeCsmStoredCurseItem(path, display, nbt)) {
            return false;
        }

        return isPhysicallyGiftedOrbItem(path, display)
                || path.contains("book")
                || path.contains("ctbook")
                || path.contains("cursed_technique")
                || path.contains("technique_book")
                || path.equals("item_insect")
                || path.startsWith("insect_armor")
                || path.contains("uniform")
                || path.contains("robe")
                || path.contains("jacket")
                || path.contains("clothes")
                || path.contains("armor")
                || path.contains("helmet")
                || path.contains("chestplate")
                || path.contains("leggings")
                || path.contains("boots")
                || path.contains("shoes")
                || path.contains("sword")
                || path.contains("katana")
                || path.contains("blade")
                || path.contains("weapon")
                || path.contains("cursed_tool")
                || ((display.contains("yuta") || display.contains("okkotsu") || display.contains("rika"))
                        && (display.contains("sword") || display.contains("katana") || display.contains("blade")));
    }

    /**
     * Joins path, name and NBT text and tries three tests: direct technique words, stored or
     * captured curse compounds, and any curse or spirit word together with any storage or seal
     * word. Example: a path "cursed_spirit_orb" is protected by the second test.
     */
    private static boolean looksLikeCsmStoredCurseItem(String path, String display, String nbt) {
        String all = (path == null ? "" : path) + " "
                + (display == null ? "" : display) + " "
                + (nbt == null ? "" : nbt);

        if (all.contains("geto") || all.contains("kenjaku") || all.contains("csm") || all.contains("uzumaki")) {
            return true;
        }

        if (all.contains("cursed_spirit") || all.contains("curse_spirit") || all.contains("cursedspirit")) {
            return true;
        }

        if (all.contains("stored_curse")
                || all.contains("storedcurse")
                || all.contains("captured_curse")
                || all.contains("capturedcurse")
                || all.contains("absorbed_curse")
                || all.contains("absorbedcurse")) {
            return true;
        }

        boolean curseLike = all.contains("curse") || all.contains("spirit");
        boolean storageLike = all.contains("stored")
                || all.contains("storage")
                || all.contains("capture")
                || all.contains("captured")
                || all.contains("absorb")
                || all.contains("absorbed")
                || all.contains("seal")
                || all.contains("sealed");

        return curseLike && storageLike;
    }

    /**
     * Removes every Physical Gifted orb item from inventory and equipment, without the held-before
     * exception that the starter sweep uses.
     */
    private static void removePhysicallyGiftedOrbItems(ServerPlayer player) {
        if (player == null) {
            return;
        }

        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);

            if (isPhysicallyGiftedOrbItem(stack)) {
                player.m_150109_().m_6836_(i, ItemStack.f_41583_);
            }
        }

        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack equipped = player.m_6844_(slot);

            if (isPhysicallyGiftedOrbItem(equipped)) {
                player.m_8061_(slot, ItemStack.f_41583_);
            }
        }
    }

    /**
     * Only jujutsucraft items are checked, by id path and hover name.
     */
    private static boolean isPhysicallyGiftedOrbItem(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }

        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());

        if (id == null || !"jujutsucraft".equals(id.m_135827_())) {
            return false;
        }

        String path = id.m_135815_().toLowerCase(Locale.ROOT);
        String display = stack.m_41786_() == null ? "" : stack.m_41786_().getString().toLowerCase(Locale.ROOT);

        return isPhysicallyGiftedOrbItem(path, display);
    }

    /**
     * The plain /jjcrpg and /jjcrpg menu commands only open the command selection window; unlike
     * the player-argument forms, they reset nothing.
     */
    private static void menu(ServerPlayer player) {
        requestSelectionScreenViaCommand(player);
    }

    /**
     * A missing target is ignored; otherwise the target goes through the full reset with the
     * command source as the feedback receiver.
     */
    private static void promptRpgMenuForTarget(CommandSourceStack source, ServerPlayer target) {
        if (target == null) {
            return;
        }

        resetTechniqueAndPrompt(target, source);
    }

    /**
     * The self variant: resets the caller's own technique and prompts, with no feedback to a
     * source.
     */
    public static void forceOpenInnateSelector(ServerPlayer player) {
        resetTechniqueAndPrompt(player, null);
    }

    public static void forceOpenInnateSelector(CommandSourceStack source, ServerPlayer target) {
        resetTechniqueAndPrompt(target, source);
    }

    /**
     * Undoes a kit choice completely. The world claim is released so others can take the kit, the
     * kit, bindings and quickcast keys are cleared, the JJC technique and selector fields are
     * zeroed, and the 160-tick prompt and the starter sweep are scheduled. The race is kept;
     * forceSorcererFlag only reapplies it.
     */
    private static void resetTechniqueAndPrompt(ServerPlayer player, CommandSourceStack source) {
        if (player == null) {
            return;
        }

        String old = RPGData.selectedKit(player);

        if (player.m_20194_() != null && old != null && !old.isBlank()) {
            ClaimedInnatesData.get(player.m_20194_()).release(player, old);
        }

        forceSorcererFlag(player);

        RPGData.clearSelectedKit(player);
        RPGData.clearMoveBindings(player);

        player.getPersistentData().m_128379_("jjces_innate_selection_complete", false);
        player.getPersistentData().m_128473_("jjces_rpg_active_quickcast_slot");
        player.getPersistentData().m_128473_("jjces_rpg_active_quickcast_key");
        player.getPersistentData().m_128473_("jjces_rpg_forced_move_key");
        player.getPersistentData().m_128473_("jjces_allow_internal_jjc_change");

        Object vars = getVars(player);

        if (vars != null) {
            setNumber(vars, "PlayerCurseTechnique", 0.0);
            setNumber(vars, "PlayerCurseTechnique2", 0.0);
            setNumber(vars, "PlayerSelectCurseTechnique", 0.0);
            setString(vars, "PlayerSelectCurseTechniqueName", "");
            setNumber(vars, "PlayerSelectCurseTechniqueCost", 0.0);
            setNumber(vars, "PlayerSelectCurseTechniqueCostOrgin", 0.0);

            setBoolean(vars, "SecondTechnique", false);
            setBoolean(vars, "PassiveTechnique", false);

            syncJjcVars(vars, player);
        }

        scheduleInnateSelectionPrompt(player);
        scheduleStarterItemCleanup(player);

        RpgMenuActionPacket.sendRefresh(player);

        player.m_213846_(Component.m_237113_(
                "Technique reset. You are flagged as a Sorcerer. Choose a new innate technique."
        ));

        if (source != null) {
            source.m_288197_(() -> Component.m_237113_(
                    "Reset and prompted innate selection for " + player.m_7755_().getString() + "."
            ), true);
        }
    }

    /**
     * With a chosen race, it renormalizes the stored race and writes it to RPGData and to JJC's
     * profession. Without one, the race defaults to Sorcerer in RPGData and NBT, but
     * jjces_rpg_race_chosen stays unset and PlayerProfession is left alone, so hasChosenRace stays
     * false.
     */
    private static void forceSorcererFlag(ServerPlayer player) {
        if (player == null) {
            return;
        }

        if (hasChosenRace(player)) {
            String chosen = normalizeRace(player.getPersistentData().m_128461_("jjces_rpg_forced_race"));

            RPGData.setRace(player, chosen);
            applyProfessionToJjc(player, chosen);

            return;
        }

        RPGData.setRace(player, "Sorcerer");
        player.getPersistentData().m_128359_("jjces_rpg_forced_race", "Sorcerer");
    }

    /**
     * Prints three chat lines of RPG stats; the /10, /5, /6000 and /100 maxima are fixed display
     * text.
     */
    private static void profile(ServerPlayer player) {
        player.m_213846_(Component.m_237113_(
                "Grade: " + RPGData.grade(player)
                        + " | Level: " + RPGData.level(player) + "/100"
                        + " | XP: " + RPGData.xp(player) + "/" + RPGData.xpToNext(player)
                        + " | Cursed Residue: " + CursedResidue.count(player)
        ));

        player.m_213846_(Component.m_237113_(
                "Core: Output " + RPGData.coreStat(player, "output") + "/10"
                        + " | Efficiency " + RPGData.coreStat(player, "efficiency") + "/10"
                        + " | Recovery " + RPGData.coreStat(player, "recovery") + "/10"
                        + " | Control " + RPGData.coreStat(player, "control") + "/10"
        ));

        player.m_213846_(Component.m_237113_(
                "CE Cap: " + RPGData.ceCap(player) + "/6000"
                        + " | RCT Refinement: " + RPGData.rctRefinement(player) + "/5"
                        + " | Domain Refinement: " + RPGData.domainRefinement(player) + "/5 "
                        + "| Party Power: " + PartyManager.partyPower(player)
        ));
    }


    /**
     * Information only: shows the selected move key and name, whether the tree has opened the
     * move, the innate tier, and the damage bonus as a percentage. Example: a multiplier of 1.15
     * prints +15%.
     */
    public static void skill(ServerPlayer player) {
        String moveKey=selectedMoveKey(player);
        String moveName=selectedMoveName(player);
        player.m_213846_(Component.m_237113_("Selected Move: " + moveName + " [" + moveKey + "]"));
        player.m_213846_(Component.m_237113_("Unlocked by tree: " + isMoveUnlockedBySkillTree(player, moveKey) + " | Innate Tier: " + innateUnlockedTier(player) + " | Damage bonus: +" + (int)Math.round((RPGData.moveDamageMultiplier(player, moveKey) - 1.0) * 100.0) + "%"));
        player.m_213846_(Component.m_237113_("Role: " + estimatedRole(moveName)));
        player.m_213846_(Component.m_237113_("V126: unlock moves/RCT/domain through Skill Tree nodes. This command is now informational only."));
    }

    public static void unlockCurrent(ServerPlayer player) {
        legacyProgressionRedirect(player);
    }

    public static void upgradeCurrent(ServerPlayer player) {
        legacyProgressionRedirect(player);
    }

    /**
     * Ignores key, label and cost and replies with the skill-tree redirect.
     */
    public static void unlockSkill(ServerPlayer player,String key,String label,int cost){
        legacyProgressionRedirect(player);
    }

    /**
     * The full-id variant of awardAdvancement, used by node purchases. It only awards; the next
     * progression refresh re-enforces these advancements by its own rules.
     */
    private static void grantJjcAdvancement(ServerPlayer player, String id){
        if(player==null||player.m_20194_()==null||id==null||id.isBlank()) return;
        try{
            Advancement adv=player.m_20194_().m_129889_().m_136041_(new ResourceLocation(id));
            if(adv==null) return;
            AdvancementProgress progress=player.m_8960_().m_135996_(adv);
            if(progress.m_8193_()) return;
            for(String criterion:progress.m_8219_()) player.m_8960_().m_135988_(adv,criterion);
        }catch(Throwable ignored){}
    }

    public static void upgradeCeCap(ServerPlayer player) {
        legacyProgressionRedirect(player);
    }

    /**
     * A read-only summary of the Technique branch stats, ending with a clickable link that runs
     * /jjcrpg skill.
     */
    public static void ceCore(ServerPlayer player) {
        player.m_213846_(Component.m_237113_("==== Technique Branch Stats ====").m_130940_(ChatFormatting.DARK_PURPLE));
        player.m_213846_(Component.m_237113_("Capacity: " + RPGData.ceCap(player) + "/6000 | Output: " + RPGData.coreStat(player, "output") + "/10 | Efficiency: " + RPGData.coreStat(player, "efficiency") + "/10"));
        player.m_213846_(Component.m_237113_("Recovery: " + RPGData.coreStat(player, "recovery") + "/10 | Control: " + RPGData.coreStat(player, "control") + "/10 | SP: " + RPGData.statPoints(player) + " | Residue: " + CursedResidue.count(player)));
        player.m_213846_(Component.m_237113_("V126: these stats are upgraded only in Skill Tree > Technique."));
        player.m_213846_(link("[Open Skill Tree Info]", "/jjcrpg skill"));
    }

    public static void upgradeCeCoreStat(ServerPlayer player, String stat) {
        legacyProgressionRedirect(player);
    }

    private static void tickCeRecovery(ServerPlayer player){}

    /**
     * The rounded JJC PlayerCursePower, or 0 when the variables cannot be reached.
     */
    public static int jjcCursedEnergy(ServerPlayer player){
        Object vars=getVars(player);
        if(vars==null) return 0;
        return (int)Math.round(getDouble(vars,"PlayerCursePower",0));
    }

    public static int jjcCursedEnergyMax(ServerPlayer player){
        Object vars=getVars(player);
        if(vars==null) return 0;
        return (int)Math.round(getDouble(vars,"PlayerCursePowerMAX",0));
    }

    /**
     * Adds CE up to the max but never refills an empty pool. Nothing happens at 0 CE, at full CE,
     * without a positive max, or for a non-positive amount. A missing PlayerCursePower field reads
     * as max and so counts as full. Example: 950 of 1000 plus 100 stores 1000.
     */
    public static void restoreCursedEnergy(ServerPlayer player,int amount){
        if(player==null||amount<=0) return;
        Object vars=getVars(player);
        if(vars==null) return;
        double max=getDouble(vars,"PlayerCursePowerMAX",0);
        if(max<=0) return;
        double current=getDouble(vars,"PlayerCursePower",max);
        if(current<=0||current>=max) return; // Skip when empty or already full.
        setNumber(vars,"PlayerCursePower",Math.min(max,current+amount));
        syncJjcVars(vars,player);
    }

    public static void syncCeCapToJjc(ServerPlayer player,boolean refillToNewCap){}

    public static void upgradeRefinement(ServerPlayer player,boolean rct) {
        legacyProgressionRedirect(player);
    }

    /**
     * Aqua text that runs the given command when clicked.
     */
    private static MutableComponent link(String text,String command){
        return Component.m_237113_(text).m_130948_(Style.f_131099_.m_131140_(ChatFormatting.AQUA).m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command)));
    }

    /**
     * Resolves the selected move key in priority order: a forced quickcast key while quickcast
     * ticks run; a physical slot as 4201-4203 outside quickcast and the second technique; raw RPG
     * codes 4200-4210; codes of 100 or more split into "base:slot"; small codes joined to
     * currentTechniqueBase; then the persistent skill code; and finally "base:1" or "unknown:1".
     */
    public static String selectedMoveKey(ServerPlayer player){
        String forcedQuickcast = player.getPersistentData().m_128461_("jjces_rpg_forced_move_key");
        if(player.getPersistentData().m_128451_("jjces_rpg_quickcast_ticks") > 0 && forcedQuickcast != null && !forcedQuickcast.isBlank()) return forcedQuickcast;
        Object vars=getVars(player);
        int selectedCode=(int)Math.round(getDouble(vars,"PlayerSelectCurseTechnique",0));
        boolean secondSlot=getBoolean(vars,"SecondTechnique",false);
        boolean rpgQuickcast = player.getPersistentData().m_128451_("jjces_rpg_quickcast_ticks") > 0;
        // Examples: the name "Knockback Attack" gives "4202"; code 1805 gives "1800:5"; code 5
        // with base 600 gives "600:5".
        int physicalSlot = physicalSlotFromNameOrCode(getString(vars,"PlayerSelectCurseTechniqueName",""), selectedCode);
        // Physical slots 1-3 map to RPG slot codes 4201-4203.
        if(!secondSlot && !rpgQuickcast && physicalSlot >= 1 && physicalSlot <= 3){
            return String.valueOf(4200 + physicalSlot);
        }
        // Codes 4200-4210 are already RPG slot codes.
        if(selectedCode>=4200&&selectedCode<=4210) return String.valueOf(selectedCode);
        if(selectedCode>=100){
            int base=baseFromSkillCode(selectedCode);
            int slot=slotFromSkillCode(selectedCode);
            if(base>0&&slot>=0) return base+":"+slot;
            return String.valueOf(selectedCode);
        }
        if(selectedCode>0) return currentTechniqueBase(player)+":"+selectedCode;
        // The persistent skill code is written by setSelectedMoveSlot and by the quickcast refresh
        // as base + slot, for example 601.
        int skillCode=(int)Math.round(player.getPersistentData().m_128459_("skill"));
        if(skillCode>0){
            if(skillCode>=4200&&skillCode<=4210) return String.valueOf(skillCode);
            int base=baseFromSkillCode(skillCode);
            int slot=slotFromSkillCode(skillCode);
            if(base>0&&slot>=0) return base+":"+slot;
            return String.valueOf(skillCode);
        }
        int base=currentTechniqueBase(player);
        return base>0?(base+":1"):"unknown:1";
    }

    public static String selectedMoveName(ServerPlayer player){
        Object vars=getVars(player);
        String name=getString(vars,"PlayerSelectCurseTechniqueName","");
        return name==null||name.isBlank()?"Selected Move":name;
    }

    /**
     * The technique base in hundreds, taken from the most specific source available: the active
     * technique value (the secondary when SecondTechnique is set), then the other value, then the
     * persistent skill code, then the stored kit's base. Example: PlayerCurseTechnique 6.0 gives
     * 600. Heavenly Restriction stores -1.0 and a skill code of -99, which both normalize to 0, so
     * its -100 comes from the kit.
     */
    public static int currentTechniqueBase(ServerPlayer player){
        Object vars=getVars(player);
        double primary=getDouble(vars,"PlayerCurseTechnique",0);
        double secondary=getDouble(vars,"PlayerCurseTechnique2",0);
        boolean second=getBoolean(vars,"SecondTechnique",false);
        int chosenBase=normalizeTechniqueBase(second?secondary:primary);
        if(chosenBase>0) return chosenBase;
        int other=normalizeTechniqueBase(second?primary:secondary);
        if(other>0) return other;
        int fromSkill=baseFromSkillCode((int)Math.round(player.getPersistentData().m_128459_("skill")));
        if(fromSkill>0) return fromSkill;
        String selectedKit=RPGData.selectedKit(player);
        KitInfo kit=kitById(selectedKit);
        if(kit!=null) return kit.base();
        return 0;
    }

    /**
     * Examples: 6.0 → 600, 18.05 → rounded to 18 → 1800, 1805 → 1800, 0 or negative → 0.
     */
    private static int normalizeTechniqueBase(double raw){
        int v=(int)Math.round(raw);
        if(v<=0) return 0;
        if(v>=100) return baseFromSkillCode(v);
        return v*100;
    }
    /**
     * RPG codes 4200-4210 carry no base, other codes of 100 or more drop their last two digits
     * (1805 → 1800), and anything below 100 gives 0.
     */
    private static int baseFromSkillCode(int code){
        if(code<=0)return 0;
        if(code>=4200&&code<=4210)return 0;
        if(code>=100)return (code/100)*100;
        return 0;
    }

    /**
     * Examples: 4203 → 3, 1805 → 5, 7 → 7, and 0 or a negative code → -1.
     */
    private static int slotFromSkillCode(int code){
        if(code<=0) return -1;
        if(code>=4200&&code<=4210) return code-4200;
        if(code>=100) return code%100;
        return code;
    }

    /**
     * The stored kit's display name when a kit is chosen; otherwise the heuristic below.
     */
    public static String currentTechniqueName(ServerPlayer player){
        KitInfo chosenKit=kitById(RPGData.selectedKit(player));
        if(chosenKit!=null) return chosenKit.displayName();
        return heuristicTechniqueName(player);
    }

    /**
     * Guesses the technique from the base, the selected move name and the dump of JJC variable
     * text. Rules are tried from top to bottom and the first hit wins, so a keyword match on an
     * earlier rule beats a base match on a later one. With no hit, it returns the kit name if the
     * kit's base matches, else "Technique <base>". The names it returns feed the name tests in
     * currentKitMoves and domainMoveName.
     */
    private static String heuristicTechniqueName(ServerPlayer player){
        int base=currentTechniqueBase(player);
        String selected=selectedMoveName(player).toLowerCase(Locale.ROOT);
        String varsText=allJjcVariableText(player);
        if(base==100||varsText.contains("sukuna")||varsText.contains("shrine")) return "Shrine";
        if(base==200||selected.contains("blue")||selected.contains("red")||selected.contains("purple")||selected.contains("infinity")||varsText.contains("gojo")||varsText.contains("limitless")) return "Limitless";
        if(base==500||selected.contains("rika")||selected.contains("pure love")||varsText.contains("yuta")||varsText.contains("rika")) return "Copy";
        if(base==600||selected.contains("nue")||selected.contains("toad")||selected.contains("shadow")||selected.contains("mahoraga")||selected.contains("elephant")||varsText.contains("tenshadows")||varsText.contains("ten shadows")) return "Ten Shadows";
        if(base==1800||selected.contains("uzumaki")||selected.contains("curse spirit")||varsText.contains("geto")||varsText.contains("cursed spirit manipulation")) return "Cursed Spirit Manipulation";
        if(base==1500||selected.contains("mahito")||selected.contains("idle")||selected.contains("soul")||varsText.contains("mahito")||varsText.contains("idle transfiguration")) return "Idle Transfiguration";
        if(base==1200||selected.contains("granite")||varsText.contains("ryu")||varsText.contains("granite")) return "Granite Blast";
        if(base==1000||selected.contains("choso")||selected.contains("blood")||selected.contains("wing king")||selected.contains("supernova")||varsText.contains("choso")||varsText.contains("blood manipulation")) return "Blood Manipulation";
        if(base==900||selected.contains("garuda")||selected.contains("star rage")||selected.contains("tsukumo")||selected.contains("yuki")||varsText.contains("tsukumo")||varsText.contains("yuki")||varsText.contains("star rage")||varsText.contains("garuda")) return "Star Rage";
        if(base==300||selected.contains("cursed speech")||varsText.contains("inumaki")) return "Cursed Speech";
        if(base==400||selected.contains("disaster flames")||selected.contains("ember")||varsText.contains("jogo")) return "Disaster Flames";
        if(base==700||selected.contains("lightning")||selected.contains("amber")||varsText.contains("kashimo")) return "Mythical Beast Amber";
        if(base==800||selected.contains("disaster tides")||varsText.contains("dagon")) return "Disaster Tides";
        if(base==1100||selected.contains("bird strike")||varsText.contains("mei mei")) return "Black Bird Manipulation";
        if(base==1300||selected.contains("ratio")||varsText.contains("nanami")) return "Ratio";
        if(base==1400||selected.contains("roots")||selected.contains("flower")||varsText.contains("hanami")) return "Plant Manipulation";
        if(base==1900||selected.contains("projection")||varsText.contains("naoya")) return "Projection Sorcery";
        if(base==2000||selected.contains("boogie")||varsText.contains("todo")) return "Boogie Woogie";
        if(base==2100||selected.contains("divergent")||varsText.contains("itadori")) return "Divergent Fist";
        if(base==2300||selected.contains("cockroach")||varsText.contains("kurourushi")) return "Cockroach Manipulation";
        if(base==2400||selected.contains("ice")||varsText.contains("uraume")) return "Ice Formation";
        if(base==2700||selected.contains("judgeman")||selected.contains("sentencing")||varsText.contains("higuruma")) return "Judgeman";
        if(base==2900||selected.contains("death gamble")||selected.contains("jackpot")||varsText.contains("hakari")) return "Idle Death Gamble";
        if(base==3100||selected.contains("new shadow")||varsText.contains("kusakabe")) return "New Shadow Style";
        if(base==3200||selected.contains("stone")||varsText.contains("chojuro")) return "Stone Formation";
        if(base==3300||selected.contains("cursed corpses")||varsText.contains("yaga")) return "Cursed Corpses";
        if(base==3700||selected.contains("moon dregs")||varsText.contains("dhruv")) return "Orbiting Shikigami";
        if(base==3800||selected.contains("sky")||selected.contains("thin ice")||varsText.contains("takako")) return "Sky Manipulation";
        if(base==3900||selected.contains("construction")||selected.contains("perfect sphere")||varsText.contains("yorozu")) return "Construction";
        if(base==4100||selected.contains("antigravity")||varsText.contains("kaori")) return "Antigravity System";
        if(base==4400||selected.contains("contractual")||varsText.contains("reggie")) return "Contractual Re-Creation";
        if(base==4700||selected.contains("crystal")||varsText.contains("crystal")) return "Crystal Formation";
        if(base==-100||varsText.contains("maki")||varsText.contains("physically gifted")) return "Heavenly Restriction";
        if(selected.contains("nue")||selected.contains("toad")||selected.contains("shadow")||selected.contains("mahoraga")||selected.contains("elephant")) return "Ten Shadows";
        if(selected.contains("blue")||selected.contains("red")||selected.contains("purple")||selected.contains("infinity")) return "Limitless";
        if(selected.contains("cleave")||selected.contains("dismantle")||selected.contains("malevolent")||selected.contains("furnace")) return "Shrine";
        if(selected.contains("rika")||selected.contains("pure love")) return "Copy";
        if(selected.contains("uzumaki")||selected.contains("curse spirit")) return "Cursed Spirit Manipulation";
        if(selected.contains("idle")||selected.contains("soul")) return "Idle Transfiguration";
        if(selected.contains("blood")||selected.contains("piercing")) return "Blood Manipulation";
        if(selected.contains("garuda")||selected.contains("star rage")||selected.contains("tsukumo")||selected.contains("yuki")) return "Star Rage";
        if(selected.contains("mahito")||selected.contains("idle")||selected.contains("soul")) return "Idle Transfiguration";
        KitInfo selectedKit=kitById(RPGData.selectedKit(player));
        if(selectedKit!=null&&selectedKit.base()==base) return selectedKit.displayName();
        return "Technique "+base;
    }



    /**
     * Builds the bindable move list afresh on each call: the shared Knockback node, then the moves
     * of the kit recognized by its name. Only nine techniques have move lists here; every other
     * kit gets Knockback alone. Keys use the real base when it is known and otherwise the listed
     * default.
     */
    public static List<MoveNode> currentKitMoves(ServerPlayer player) {
        int base = currentTechniqueBase(player);
        String name = currentTechniqueName(player);
        List<MoveNode> out = new ArrayList<>();
        // Physical combat node is the same node for every character.
        // Utility/movement only. Physical core-attack slots are disabled.
        out.add(new MoveNode("4202", 2, "Knockback Attack", "Utility / space reset", 20, "", 1));

        // Matching is by contains on the technique name, so any name containing "Shrine" lands
        // here.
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
            // Mahoraga needs tier 6 and chains back through Titan Nue / Totality (tier 5), Nue
            // (tier 3) and Divine Dogs (tier 2), whose "600:1" requirement is the root starter.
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

    /**
     * Builds the "base:slot" key; a null requirement becomes blank, which counts as no
     * prerequisite.
     */
    private static void add(List<MoveNode> out, int base, int slot, String name, String role, int cost, String req, int tier) {
        out.add(new MoveNode(base + ":" + slot, slot, name, role, cost, req == null ? "" : req, tier));
    }


    /**
     * Quick keys 0-9 are shown to the player as 1-10. A disabled physical move clears that quick
     * key, while a move outside the kit, or one the tree has not opened yet, leaves the binding as
     * it was.
     */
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
        // The domain is stored under the normalized "base:20" key, whatever form was requested,
        // and needs only the domain_expansion skill.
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
        // node.key() is stored instead of the raw input, so the Knockback aliases "1" and
        // "physical:2" bind as "4202".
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
        // Example: with Ten Shadows, "600:3" is not a kit move and gives "Ten Shadows Slot 3"; a
        // key with no parsable slot gives just the technique name.
        return slot > 0 ? technique + " Slot " + slot : technique;
    }

    /**
     * The domain costs 180, other kit moves use their listed cost (never below 0), and unknown
     * keys use the caller's fallback.
     */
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

    /**
     * Attack and Barrage physical moves in every encoding: native codes 0 and 2, logical slot 3,
     * RPG codes 4201 and 4203, and physical:1 and physical:3. The input is trimmed and lowercased,
     * and a blank key is not treated as removed.
     */
    public static boolean isRemovedPhysicalCoreMoveKey(String key) {
        if (key == null || key.isBlank()) return false;
        String k = key.trim().toLowerCase(Locale.ROOT);
        return k.equals("0") || k.equals("2") || k.equals("3") ||
                k.equals("4201") || k.equals("4203") ||
                k.equals("physical:1") || k.equals("physical:3");
    }

    /**
     * Knockback as native code 1, RPG code 4202, physical:2, or any key that contains the move's
     * name.
     */
    public static boolean isKnockbackPhysicalMoveKey(String key) {
        if (key == null || key.isBlank()) return false;
        String k = key.trim().toLowerCase(Locale.ROOT);
        return k.equals("1") || k.equals("4202") || k.equals("physical:2") ||
                k.contains("knockback attack") || k.contains("knock back attack");
    }

    /**
     * Example: base 200 gives "200:20"; without a positive base the key is blank.
     */
    public static String domainMoveKey(ServerPlayer player) {
        int base = currentTechniqueBase(player);
        return base > 0 ? base + ":20" : "";
    }

    public static String normalizeDomainMoveKey(ServerPlayer player, String key) {
        String domain = domainMoveKey(player);
        return domain.isBlank() ? key : domain;
    }

    /**
     * Accepts "base:20", the number base + 20, or a plain 20. Example: with base 1800, "1800:20",
     * "1820" and "20" all count. Without a positive base nothing is a domain key.
     */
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

    /**
     * Knockback aliases get a new shared node without looking at the kit. Every other key is an
     * exact match against a freshly built kit list, so each lookup costs a full currentKitMoves
     * build.
     */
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

    /**
     * True only for "<current base>:1", the technique's first slot, which always counts as owned.
     * Example: with base 600, "600:1" passes and "100:1" does not; keys without two numbers fail.
     */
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
        // The rewrite runs only while noChangeTechnique is set, and it clears that flag below, so
        // each time the flag is set gives one rewrite.
        if (!getBoolean(vars, "noChangeTechnique", false)) return false;

        int base = currentTechniqueBase(player);
        if (base <= 0) return false;
        double selectedCt = base / 100.0;

        boolean domain = isDomainMoveKey(player, forced);
        // The domain always maps to native slot 20; other keys go through
        // quickcastSlotFromMoveKey, and a key with no positive slot aborts before anything is
        // written.
        int nativeSlot = domain ? 20 : quickcastSlotFromMoveKey(forced);
        if (nativeSlot <= 0) return false;

        String moveName = domain ? domainMoveName(player) : moveNameForKey(player, forced);
        if (moveName == null || moveName.isBlank()) moveName = "RPG Bound Technique";
        int cost = moveCostForKey(player, forced, domain ? 180 : 40);

        setNumber(vars, "PlayerCurseTechnique", selectedCt);
        setNumber(vars, "PlayerCurseTechnique2", 0.0D);
        setBoolean(vars, "SecondTechnique", false);
        setBoolean(vars, "PhysicalAttack", false);
        setBoolean(vars, "PassiveTechnique", false);
        setBoolean(vars, "noChangeTechnique", false);
        setNumber(vars, "PlayerSelectCurseTechnique", nativeSlot);
        setString(vars, "PlayerSelectCurseTechniqueName", moveName);
        setNumber(vars, "PlayerSelectCurseTechniqueCost", Math.max(0, cost));
        setNumber(vars, "PlayerSelectCurseTechniqueCostOrgin", Math.max(0, cost));

        // The skill code is rebuilt as base + slot. Example: base 200 with slot 15 gives 2.0 × 100
        // + 15 = 215.
        player.getPersistentData().m_128347_("skill", selectedCt * 100.0D + nativeSlot);
        player.getPersistentData().m_128347_("select", nativeSlot);
        player.getPersistentData().m_128359_("jjces_rpg_forced_move_key", forced);
        // For the domain, the compact technique is also stored under the two skill_domain keys,
        // and an 80-tick domain quickcast guard is set.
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
            // Examples: "600:12" → 12, "4201" → 1, "1805" → 5, "7" → 7, and "600:" or "abc" → -1.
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

    /**
     * Stores the current native physical slot (0-2) and its logical slot (1-3) so that
     * nativePhysicalSlotFromState can fall back to them.
     */
    private static void rememberNativePhysicalSelection(ServerPlayer player, Object vars) {
        if (player == null || vars == null) return;
        int nativeSlot = nativePhysicalSlotFromState(player, vars);
        player.getPersistentData().m_128405_("jjces_last_physical_native_slot", nativeSlot);
        player.getPersistentData().m_128405_("jjces_last_physical_slot", nativeSlot + 1);
    }

    /**
     * Returns the logical physical slot 1-3 (Attack, Knockback, Barrage) or -1. Names win over
     * codes, and "barrage" and "knockback" are tested before the bare "attack" they also contain.
     * Codes 4201-4203 map directly, and native codes 0-2 gain one, so code 2 becomes Barrage (3);
     * the 1-3 branch only adds code 3.
     */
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

        // A missing field's NaN default rounds to 0, so such a state reads as native Attack here
        // before the name and remembered fallbacks are reached.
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

    /**
     * Keeps the native physical selection on Knockback Attack. When JJC's own key change lands on
     * Attack or Barrage, the native key change is invoked again up to 8 times, until the selection
     * leaves the physical set or reaches Knockback; if it never does, native slot 1 is forced. It
     * is skipped while already running, during quickcast, with a forced move key, or when the
     * selection is not physical, and it returns true when it moved the selection.
     */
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

        // The guard flag is checked at the top, so a nested call during the loop returns false at
        // once; the finally block always removes the flag.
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

    /**
     * Calls JJC's key-change procedure by reflection with the level, the player's position and the
     * player; any failure is ignored.
     */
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

    /**
     * Physical when the PhysicalAttack flag is set or when the selector name is exactly one of the
     * three physical move names, ignoring case and surrounding spaces.
     */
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

    /**
     * Selects a move slot of the current technique in JJC. RPG physical codes 4201-4203 go to
     * applyNativePhysicalMove as native slots 0-2. Any other slot prefers JJC's
     * TechniqueDecideProcedure and writes the selector variables directly only when that call
     * fails. The skill code is always set to base + slot afterwards.
     */
    public static void setSelectedMoveSlot(ServerPlayer player, int slot)
    {
        Object vars = getVars(player);
        if (slot >= 4201 && slot <= 4203 && vars != null)
        {
            // Physical move keys 4201-4203 select JJC's native physical move 0-2.
            applyNativePhysicalMove(player, vars, slot - 4201);
            return;
        }
        // A zero or negative base leaves PlayerCurseTechnique untouched, which keeps Heavenly
        // Restriction's negative value.
        double selectedCt = currentTechniqueBase(player) / 100.0;
        if (vars != null)
        {
            if (selectedCt > 0.0) setNumber(vars, "PlayerCurseTechnique", selectedCt);
            setNumber(vars, "PlayerCurseTechnique2", 0.0);
            setBoolean(vars, "SecondTechnique", false);
        }

        String moveName = moveNameForKey(player, currentTechniqueBase(player) + ":" + slot);
        boolean usedDecider = invokeTechniqueDecide(player, false, false, 0.0, selectedCt, slot, moveName);
        if (!usedDecider && vars != null)
        {
            setBoolean(vars, "PhysicalAttack", false);
            setBoolean(vars, "PassiveTechnique", false);
            setBoolean(vars, "noChangeTechnique", false);
            setNumber(vars, "PlayerSelectCurseTechnique", slot);
            setString(vars, "PlayerSelectCurseTechniqueName", moveName);
            setNumber(vars, "PlayerSelectCurseTechniqueCost", 0.0);
            setNumber(vars, "PlayerSelectCurseTechniqueCostOrgin", 0.0);
            syncJjcVars(vars, player);
        }

        player.getPersistentData().m_128347_("skill", selectedCt * 100.0 + slot);
    }

    /**
     * Selects a native physical move, preferring JJC's decider procedure; the remembered slots and
     * the skill code are written either way.
     */
    private static void applyNativePhysicalMove(ServerPlayer player, Object vars, int nativeSlot)
    {
        // floorMod folds any slot into 0-2, for example -1 → 2 and 4 → 1.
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
        // The skill code is base + native slot, for example 600 + 1 = 601 for Knockback under base
        // 600.
        player.getPersistentData().m_128347_("skill", selectedCt * 100.0 + safeNativeSlot);
    }

    /**
     * Calls JJC's TechniqueDecideProcedure by reflection with the exact (Entity, boolean, boolean,
     * double, double, double, String) signature. Any lookup or invocation failure returns false,
     * so the caller writes the variables itself.
     */
    private static boolean invokeTechniqueDecide(ServerPlayer player, boolean passive, boolean physical, double cost, double playerCt, double playerSelect, String name)
    {
        try
        {
            Class<?> cls = Class.forName("net.mcreator.jujutsucraft.procedures.TechniqueDecideProcedure");
            Method execute = cls.getMethod("execute", Entity.class, boolean.class, boolean.class, double.class, double.class, double.class, String.class);
            execute.invoke(null, player, passive, physical, cost, playerCt, playerSelect, name == null ? "" : name);
            return true;
        }
        catch (Throwable ignored)
        {
            return false;
        }
    }

    /**
     * Resolves the name from the jujutsu.technique.attack1 to attack3 keys for native slots 0 to
     * 2, after folding the slot into that range.
     */
    private static String physicalMoveNameFromNativeSlot(int nativeSlot)
    {
        return switch (Math.floorMod(nativeSlot, 3))
        {
            case 1 -> Component.m_237115_("jujutsu.technique.attack2").getString();
            case 2 -> Component.m_237115_("jujutsu.technique.attack3").getString();
            default -> Component.m_237115_("jujutsu.technique.attack1").getString();
        };
    }

    /**
     * Keyword groups are tried in order and the first hit wins, so "domain" outranks everything.
     * Examples: "Hollow Purple" → Ultimate / cash-out, "Lapse: Blue" → Control / setup, and an
     * unmatched name → Shared / generic combat move.
     */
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

    /**
     * Stores the bonus in curse-circulation data, with a negative bonus becoming 0, and reapplies
     * the capacity rule at once. Because that rule only raises PlayerCursePowerMAX, lowering the
     * bonus does not shrink a max that was already written.
     */
    public static void applyCeReserveBonus(ServerPlayer player, double bonus)
    {
        if (player == null) return;

        CurseCirculation.persisted(player).m_128347_("jjces_cc_ce_reserve_bonus", Math.max(0.0, bonus));

        Object vars = getVars(player);
        if (vars == null) return;

        maintainJjcCursedEnergyCapacity(player, vars);
        syncJjcVars(vars, player);
    }

    /**
     * Stores the RCT efficiency level in curse-circulation data, with a negative level becoming 0.
     */
    public static void applyRctEfficiencyBonus(ServerPlayer player, int levels)
    {
        if (player == null) return;

        CurseCirculation.persisted(player).m_128405_("jjces_cc_rct_efficiency", Math.max(0, levels));
    }

    /**
     * The stored reserve bonus, never below 0; a null player gives 0.
     */
    public static double ccCeReserveBonus(ServerPlayer player)
    {
        return player == null ? 0.0 : Math.max(0.0, CurseCirculation.persisted(player).m_128459_("jjces_cc_ce_reserve_bonus"));
    }

    /**
     * Decided by the stored kit id only.
     */
    public static boolean isTenShadowsPlayer(ServerPlayer player)
    {
        if (player == null) return false;

        return "ten_shadows".equals(RPGData.selectedKit(player));
    }

    public static boolean playerHasShikigami(ServerPlayer player)
    {
        return JakesTeams.playerHasShikigami(player);
    }

    /**
     * null tells unreachable JJC variables apart from a stored 0.0, which is the Sorcerer
     * profession; a missing field also reads 0.0.
     */
    public static Double jjcProfessionOrNull(ServerPlayer player)
    {
        Object vars = getVars(player);
        if (vars == null) return null;

        return getDouble(vars, "PlayerProfession", 0.0);
    }

    /**
     * True for base 900, or when the selected move name or the JJC variable text contains one of
     * the listed keywords.
     */
    public static boolean isYukiTechnique(ServerPlayer player)
    {
        if (player == null) return false;

        int base = currentTechniqueBase(player);
        if (base == 900) return true;

        String selected = selectedMoveName(player).toLowerCase(Locale.ROOT);
        String varsText = allJjcVariableText(player);

        return selected.contains("garuda")
                || selected.contains("star rage")
                || selected.contains("tsukumo")
                || selected.contains("yuki")
                || varsText.contains("garuda")
                || varsText.contains("star rage")
                || varsText.contains("tsukumo")
                || varsText.contains("yuki");
    }

    /**
     * True for players that isYukiTechnique or isHeavenlyRestrictionUser accepts.
     */
    public static boolean keepsFullPhysicalMeleeKit(ServerPlayer player)
    {
        return isYukiTechnique(player) || isHeavenlyRestrictionUser(player);
    }

    /**
     * Any negative technique value or skill code marks the user, since the kit's base is -100. So
     * do the listed words in the move name or variable text, a Physical Gifted effect, or the
     * completely_physically_gifted advancement.
     */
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

    /**
     * The advancement alone is enough. Otherwise the player needs the Physical Gifted effect with
     * m_19564_() of at least 3, trying physical_gifted_effect before physical_gifted.
     */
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
        // Fetches JJC's player-variable object through its static PLAYER_VARIABLES_CAPABILITY
        // field. When JJC's classes or the capability are missing, or the player lacks it, null is
        // returned, and every get and set helper then falls back or does nothing.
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
        // Builds " name=value" for every public non-null field and lowercases the whole text for
        // keyword tests. Because field names are included, a keyword can match a name as well as a
        // value. The result is empty when the variables cannot be reached.
        Object vars = getVars(player);
        if (vars == null) return "";

        StringBuilder out = new StringBuilder();

        for (Field field : vars.getClass().getFields())
        {
            try
            {
                Object v = field.get(vars);
                if (v != null) out.append(' ').append(field.getName()).append('=').append(v);
            }
            catch (Throwable ignored) {}
        }

        return out.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * A missing or non-numeric field returns the fallback. Example: an int field holding 7 reads
     * as 7.0.
     */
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

    /**
     * Numbers count as true when they are not zero, so 1.0 reads as true; other types give the
     * fallback.
     */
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

    /**
     * Uses String.valueOf on any non-null value, so numeric fields come back as text.
     */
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

    /**
     * Converts to the field's numeric type, rounding for integral types (6.5 → 7). Non-numeric
     * fields and failures are ignored.
     */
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

    /**
     * Booleans are written as true or false to boolean fields, and as 1 or 0 to int, double, float
     * and byte fields.
     */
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

    /**
     * A null value is written as an empty string.
     */
    private static void setString(Object obj, String fieldName, String value)
    {
        if (obj == null) return;

        try
        {
            obj.getClass().getField(fieldName).set(obj, value == null ? "" : value);
        }
        catch (Throwable ignored) {}
    }

    /**
     * Calls the variables object's syncPlayerVariables(Entity) so JJC runs its own player-variable
     * sync; each write path in this class calls it after its last setter.
     */
    private static void syncJjcVars(Object vars, ServerPlayer player)
    {
        if (vars == null || player == null) return;

        try
        {
            vars.getClass().getMethod("syncPlayerVariables", Entity.class).invoke(vars, player);
        }
        catch (Throwable ignored) {}
    }

    /**
     * && binds tighter than ||, so the orb test needs both words. Example: a path "gifted_orb"
     * matches, while "orb_of_light" does not.
     */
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
