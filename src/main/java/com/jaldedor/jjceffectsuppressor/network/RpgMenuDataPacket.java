/*
 * Gathers one player's RPG progress, from grade, race, kit and stats to upgrades, skill nodes,
 * moves, bindings and the kit catalog, into a single CompoundTag and carries that tag from server
 * to client. On the server, build(player) makes the tag and the packet is built around it. encode
 * and decode carry the tag across the buffer. On the receiving side, handle queues work that runs
 * only on the client and passes the tag by reflection to the menu screen's static receiveData
 * method. The client screen is expected to read the key names written in build, so renaming a key
 * here means changing the reader too.
 */
package com.jaldedor.jjceffectsuppressor.network;

import com.jaldedor.jjceffectsuppressor.rpg.CurseCirculation;
import com.jaldedor.jjceffectsuppressor.rpg.CurseUpgrades;
import com.jaldedor.jjceffectsuppressor.rpg.CursedResidue;
import com.jaldedor.jjceffectsuppressor.rpg.PartyManager;
import com.jaldedor.jjceffectsuppressor.rpg.QuestManager;
import com.jaldedor.jjceffectsuppressor.rpg.RPGController;
import com.jaldedor.jjceffectsuppressor.rpg.RPGData;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class RpgMenuDataPacket {
    /**
     * Holds the whole menu snapshot, and it is never null after construction.
     */
    private final CompoundTag data;

    public RpgMenuDataPacket(CompoundTag data) {
        // A null tag is turned into an empty one, so encode and receiveOnClient always get a real
        // tag. Decoded packets also pass through here.
        this.data = data == null ? new CompoundTag() : data;
    }

    public static void encode(RpgMenuDataPacket packet, FriendlyByteBuf buf) {
        buf.m_130079_(packet.data);
    }

    public static RpgMenuDataPacket decode(FriendlyByteBuf buf) {
        // The tag read from the buffer goes through the constructor, so a null result becomes an
        // empty tag instead of a null field.
        return new RpgMenuDataPacket(buf.m_130260_());
    }

    public static void handle(RpgMenuDataPacket packet, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The work is queued on the network context instead of run straight away. DistExecutor
        // then runs it only on the client distribution, so a server that receives this packet does
        // nothing.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> receiveOnClient(packet.data)));
        // The packet is marked handled on both sides, even though the server does no work for it.
        context.setPacketHandled(true);
    }

    private static void receiveOnClient(CompoundTag data) {
        try {
            // The screen class is looked up by name at runtime, so this class does not link
            // against client code. Any failure is swallowed: a missing class, a missing method, or
            // an exception thrown inside receiveData.
            Class<?> screenClass = Class.forName("com.jaldedor.jjceffectsuppressor.client.JjcRpgMenuScreen");
            // invoke gets a null target, so receiveData must be a static method that takes exactly
            // one CompoundTag.
            screenClass.getMethod("receiveData", CompoundTag.class).invoke(null, data);
        } catch (Throwable ignored) {
            // Client menu screen unavailable; nothing to update.
        }
    }

    // ------------------------------------------------------------------
    // Server-side builder aggregating everything the menu needs in one hit.
    // ------------------------------------------------------------------
    public static CompoundTag build(ServerPlayer player) {
        // Every key below is written once, apart from the nested lists and compounds. Nothing
        // fails here if a value is empty; the empty value is simply sent.
        CompoundTag tag = new CompoundTag();

        tag.m_128379_("forceOpenMenu", RPGController.shouldForceOpenInnateMenu(player));

        // --- Grade / advancement ---
        tag.m_128359_("grade", RPGData.grade(player));
        double gradePct = RPGController.advancementPercent(player);
        RPGController.GradeStep next = RPGController.nextGradeStep(gradePct);
        double bandLow = RPGController.currentGradeThreshold(gradePct);
        // With no next grade step the band runs up to 1.0, treated as the top of the advancement
        // scale.
        double bandHigh = next == null ? 1.0 : next.threshold();
        double bandSpan = bandHigh - bandLow;
        tag.m_128350_("gradePercent", (float) gradePct);
        tag.m_128405_("gradeDone", RPGController.advancementDone(player));
        tag.m_128405_("gradeTotal", RPGController.advancementTotal(player));
        tag.m_128379_("gradeMaxed", next == null);
        tag.m_128359_("nextGrade", next == null ? "" : next.name());
        // Progress inside the current band is clamped to 0 to 1. For example, with gradePct 0.5,
        // bandLow 0.4 and a next threshold of 0.6, the span is 0.2 and the progress is
        // (0.5-0.4)/0.2 = 0.5. A span of zero or less reports 1.0 so there is no division by zero.
        tag.m_128350_("gradeBandProgress", (float) (bandSpan <= 0.0 ? 1.0 : Math.max(0.0, Math.min(1.0, (gradePct - bandLow) / bandSpan))));

        // --- Race / kit selection ---
        tag.m_128359_("race", RPGData.race(player).isBlank() ? "Sorcerer" : RPGData.race(player));
        tag.m_128379_("hasChosenRace", RPGController.hasChosenRace(player));
        tag.m_128359_("selectedKit", RPGData.selectedKit(player));
        tag.m_128379_("hasRace", !RPGData.race(player).isBlank());
        tag.m_128379_("hasChosenKit", RPGData.hasChosenRaceAndKit(player));

        // --- Vitals / progression ---
        tag.m_128405_("level", RPGData.level(player));
        tag.m_128405_("levelMax", RPGData.LEVEL_MAX);
        tag.m_128405_("xp", RPGData.xp(player));
        tag.m_128405_("xpToNext", RPGData.xpToNext(player));
        tag.m_128405_("statPoints", RPGData.statPoints(player));
        tag.m_128405_("techniqueMastery", RPGData.techniqueMastery(player));
        tag.m_128405_("domainFragments", RPGData.domainFragments(player));
        tag.m_128405_("vowMarks", RPGData.vowMarks(player));

        // Cursed residue / Curse Circulation
        tag.m_128405_("residue", CursedResidue.count(player));
        tag.m_128347_("cc", CurseCirculation.getCc(player));
        tag.m_128347_("ccSpendable", CurseCirculation.getSpendableCc(player));
        tag.m_128405_("ccPerLevel", CurseUpgrades.CC_PER_LEVEL);
        CompoundTag upg = new CompoundTag();
        // There is one entry per Stat constant, keyed by the constant's name, and each entry holds
        // the current level and the unlock flag.
        for (CurseUpgrades.Stat s : CurseUpgrades.Stat.values()) {
            CompoundTag e = new CompoundTag();
            e.m_128405_("level", CurseUpgrades.level(player, s));
            e.m_128379_("unlocked", CurseUpgrades.isUnlocked(player, s));
            upg.m_128365_(s.name(), e);
        }
        tag.m_128365_("ccUpgrades", upg);

        // --- Cursed Energy pool + 4-stat core ---
        tag.m_128405_("ceCap", RPGData.ceCap(player));
        tag.m_128405_("jjcCe", RPGController.jjcCursedEnergy(player));
        tag.m_128405_("jjcCeMax", RPGController.jjcCursedEnergyMax(player));
        tag.m_128379_("heavenlyRestriction", RPGController.isHeavenlyRestrictionUser(player));
        tag.m_128405_("ceCapMax", RPGData.CE_CAP_MAX);
        tag.m_128405_("ceCapStep", RPGData.CE_CAP_STEP);
        tag.m_128405_("ceCapUpgradeCost", RPGData.ceCapUpgradeCost(player));
        // Computed here from the same values sent as ceCap and ceCapMax, so the client gets the
        // flag without comparing them itself.
        tag.m_128379_("ceCapMaxed", RPGData.ceCap(player) >= RPGData.CE_CAP_MAX);
        tag.m_128405_("ceCoreMax", RPGData.CORE_STAT_MAX);
        tag.m_128405_("ceOutput", RPGData.coreStat(player, "output"));
        tag.m_128405_("ceEfficiency", RPGData.coreStat(player, "efficiency"));
        tag.m_128405_("ceRecovery", RPGData.coreStat(player, "recovery"));
        tag.m_128405_("ceControl", RPGData.coreStat(player, "control"));
        tag.m_128405_("ceOutputCost", RPGData.coreStatUpgradeCost(player, "output"));
        tag.m_128405_("ceEfficiencyCost", RPGData.coreStatUpgradeCost(player, "efficiency"));
        tag.m_128405_("ceRecoveryCost", RPGData.coreStatUpgradeCost(player, "recovery"));
        tag.m_128405_("ceControlCost", RPGData.coreStatUpgradeCost(player, "control"));

        // --- Refinements ---
        tag.m_128405_("rct", RPGData.rctRefinement(player));
        tag.m_128405_("domain", RPGData.domainRefinement(player));

        // --- Innate techniques ---
        tag.m_128405_("innateUnlockedTier", RPGController.innateUnlockedTier(player));
        ListTag jiNodes = new ListTag();
        // Nodes are sent in JI_SKILL_NODES order. A node counts as maxed once its stored level
        // reaches or passes maxLevel.
        for (RPGController.JISkillNode node : RPGController.JI_SKILL_NODES) {
            CompoundTag n = new CompoundTag();
            int level = RPGData.jiNodeLevel(player, node.id());
            n.m_128359_("id", node.id());
            n.m_128359_("branch", node.branch());
            n.m_128359_("name", node.name());
            n.m_128359_("description", node.description());
            n.m_128405_("level", level);
            n.m_128405_("max", node.maxLevel());
            n.m_128405_("cost", RPGController.jiNodeCost(player, node));
            n.m_128359_("requires", node.requires());
            n.m_128379_("prereqUnlocked", RPGController.jiPrereqMet(player, node));
            n.m_128379_("maxed", level >= node.maxLevel());
            jiNodes.add(n);
        }
        tag.m_128365_("jiNodes", jiNodes);

        // --- Party + quest summaries ---
        tag.m_128405_("partyPower", PartyManager.partyPower(player));
        tag.m_128359_("party", PartyManager.summary(player));
        tag.m_128359_("invites", PartyManager.inviteSummary(player));
        tag.m_128359_("quest", QuestManager.summary(player));

        // --- Move / hotbar ---
        tag.m_128359_("moveKey", RPGController.selectedMoveKey(player));
        tag.m_128359_("moveName", RPGController.selectedMoveName(player));
        // This uses the move key stored just above under "moveKey", so it must stay after that
        // line.
        tag.m_128379_("moveUnlocked", RPGController.isMoveUnlockedBySkillTree(player, tag.m_128461_("moveKey")));
        tag.m_128405_("moveUpgrade", RPGData.skillStatLevel(player, "move_mastery"));
        // The role is guessed from the stored move name, not taken from a move node, so it depends
        // on the "moveName" line above.
        tag.m_128359_("moveRole", RPGController.estimatedRole(tag.m_128461_("moveName")));
        tag.m_128379_("skillRct", RPGData.hasSkill(player, "rct"));
        tag.m_128379_("skillRct2", RPGData.hasSkill(player, "rct2"));
        tag.m_128379_("skillSimpleDomain", RPGData.hasSkill(player, "simple_domain"));
        tag.m_128379_("skillFallingBlossom", RPGData.hasSkill(player, "falling_blossom"));
        tag.m_128379_("skillDomain", RPGData.hasSkill(player, "domain_expansion"));
        tag.m_128359_("techniqueName", RPGController.currentTechniqueName(player));
        tag.m_128405_("techniqueBase", RPGController.currentTechniqueBase(player));
        tag.m_128359_("domainMoveKey", RPGController.domainMoveKey(player));
        tag.m_128359_("domainMoveName", RPGController.domainMoveName(player));

        ListTag moves = new ListTag();
        // absoluteIndex is the zero-based position in currentKitMoves order, counted apart from
        // each move's own slot value.
        int absoluteMoveIndex = 0;
        for (RPGController.MoveNode node : RPGController.currentKitMoves(player)) {
            CompoundTag m = new CompoundTag();
            m.m_128405_("absoluteIndex", absoluteMoveIndex++);
            m.m_128359_("key", node.key());
            m.m_128405_("slot", node.slot());
            m.m_128359_("name", node.name());
            m.m_128359_("role", node.role());
            m.m_128405_("cost", node.cost());
            m.m_128359_("requires", node.requires());
            m.m_128405_("tier", node.tier());
            m.m_128379_("prereqUnlocked", RPGController.movePrereqMetBySkillTree(player, node));
            m.m_128379_("unlocked", RPGController.isMoveNodeUnlockedBySkillTree(player, node));
            // Each move gets the same player-wide move_mastery level, not a level for that move.
            m.m_128405_("upgrade", RPGData.skillStatLevel(player, "move_mastery"));
            moves.add(m);
        }
        tag.m_128365_("moves", moves);

        ListTag bindings = new ListTag();
        // Exactly ten binding entries, indices 0 to 9, are always sent, whatever each slot holds.
        for (int i = 0; i < 10; i++) {
            CompoundTag b = new CompoundTag();
            b.m_128405_("index", i);
            b.m_128359_("key", RPGData.boundMove(player, i));
            b.m_128359_("name", RPGData.boundMoveName(player, i));
            bindings.add(b);
        }
        tag.m_128365_("bindings", bindings);

        // --- Physical keybindings ---
        ListTag physicalBindings = new ListTag();
        // Physical bindings are keyed by integer key code. Each stored value supplies the key's
        // name and the bound move key, and the move's display name is looked up again on every
        // build.
        for (Map.Entry<Integer, CompoundTag> e : RPGData.physicalBindings(player).entrySet()) {
            CompoundTag b = new CompoundTag();
            b.m_128405_("keyCode", e.getKey());
            b.m_128359_("keyName", e.getValue().m_128461_("name"));
            b.m_128359_("move", e.getValue().m_128461_("move"));
            b.m_128359_("moveName", RPGController.moveNameForKey(player, e.getValue().m_128461_("move")));
            physicalBindings.add(b);
        }
        tag.m_128365_("physicalBindings", physicalBindings);


        // --- Kit catalog ---
        ListTag kits = new ListTag();
        // Deduplicate kits by id, keeping the first occurrence.
        LinkedHashMap<String, RPGController.KitInfo> uniqueKits = new LinkedHashMap<>();
        for (RPGController.KitInfo kit : RPGController.AVAILABLE_KITS) {
            // Kits that are null or have a null or blank id are skipped, so every helper below can
            // call kit.id() without a null check.
            if (kit == null || kit.id() == null || kit.id().isBlank()) continue;
            uniqueKits.putIfAbsent(kit.id(), kit);
        }
        for (RPGController.KitInfo kit : uniqueKits.values()) {
            CompoundTag k = new CompoundTag();
            k.m_128359_("id", kit.id());
            k.m_128359_("name", kit.displayName());
            k.m_128359_("race", kit.race());
            // sourceRace always equals race here.
            k.m_128359_("sourceRace", kit.race());
            // The race check ignores case, so "curse" or "CURSE" also maps through cursePath.
            // Every other race gets the normalized archetype.
            k.m_128359_("archetype", "Curse".equalsIgnoreCase(kit.race()) ? cursePath(kit.archetype()) : normalizeArchetype(kit.archetype()));
            k.m_128359_("description", shortSummary(kit));
            // description and summary hold the same text.
            k.m_128359_("summary", shortSummary(kit));
            k.m_128359_("role", roleLabel(kit));
            k.m_128359_("lore", kit.lore());
            k.m_128359_("playstyle", kit.playstyle());
            k.m_128359_("strengths", strengths(kit));
            k.m_128359_("weaknesses", weaknesses(kit));
            k.m_128359_("difficulty", difficulty(kit));
            k.m_128405_("base", kit.base());
            k.m_128379_("taken", RPGController.isKitTaken(player, kit.id()));
            k.m_128379_("allowed", RPGController.isKitAllowedForRace(player, kit));
            kits.add(k);
        }
        tag.m_128365_("kits", kits);

        return tag;
    }

    private static String normalizeArchetype(String archetype) {
        // Only the five exact, case-sensitive names pass through unchanged. Null, blank or
        // anything else, such as "brawler" in lower case, becomes "Specialist".
        if (archetype == null || archetype.isBlank()) return "Specialist";
        return switch (archetype) {
            case "Brawler", "Striker", "Controller", "Summoner", "Specialist" -> archetype;
            default -> "Specialist";
        };
    }

    // Curse kits are filed under the curse book's paths (Brawler and the dissolved Specialist under The Maw).
    private static String cursePath(String archetype) {
        // The archetype is normalized first, so unknown or blank archetypes, Brawler and
        // Specialist all fall through to "The Maw".
        return switch (normalizeArchetype(archetype)) {
            case "Striker" -> "Ruin";
            case "Controller" -> "Blight";
            case "Summoner" -> "Brood";
            default -> "The Maw";
        };
    }

    private static String roleLabel(RPGController.KitInfo kit) {
        String id = kit.id();
        // The checks run in order and the first match wins. This line matches any id that merely
        // contains "shikigami", not only exact ids.
        if (id.contains("shikigami") || id.equals("ten_shadows") || id.equals("geto") || id.equals("copy") || id.equals("cursed_corpses")) return "Summoner";
        // "Control" is a separate label from the "Controller" archetype that the fallback can
        // return.
        if (id.equals("limitless") || id.equals("cursed_speech") || id.equals("ice_formation")) return "Control";
        if (id.equals("heavenly_restriction") || id.equals("star_rage") || id.equals("ratio") || id.equals("divergent_fist")) return "Melee";
        if (id.equals("shrine") || id.equals("choso") || id.equals("ryu") || id.equals("disaster_flames")) return "Burst";
        if (id.equals("idle_death_gamble") || id.equals("judgeman") || id.equals("mahito")) return "Rules";
        // Ids not named above fall back to the normalized archetype, so the label can be an
        // archetype name.
        return normalizeArchetype(kit.archetype());
    }

    private static String shortSummary(RPGController.KitInfo kit) {
        String p = kit.playstyle();
        int cut = p.indexOf('.');
        // If the first period sits past index 20, the text is cut just after it, at most 96
        // characters, with no ellipsis. A period at index 30 gives 31 characters; a period at
        // index 120 gives the first 96 characters.
        if (cut > 20) return p.substring(0, Math.min(cut + 1, 96));
        // With no usable period, text longer than 96 characters is cut to 93 and "..." is added,
        // giving exactly 96.
        return p.length() > 96 ? p.substring(0, 93) + "..." : p;
    }

    private static String strengths(RPGController.KitInfo kit) {
        // The text is picked from the normalized archetype, so the default branch covers
        // Specialist and every unrecognised archetype.
        return switch (normalizeArchetype(kit.archetype())) {
            case "Brawler" -> "Strong close-range pressure, good trade control, and reliable melee follow-ups.";
            case "Striker" -> "High threat when openings appear, strong punish tools, and clear damage identity.";
            case "Controller" -> "Excellent space control, disruption, slows, roots, or forced movement.";
            case "Summoner" -> "External pressure, body-blocking, setup control, and scaling summon value.";
            default -> "Unique rules, unusual win conditions, and tools that reward matchup knowledge.";
        };
    }

    private static String weaknesses(RPGController.KitInfo kit) {
        // This uses the same normalization as strengths, so a kit's strengths and weaknesses
        // always come from the same archetype branch.
        return switch (normalizeArchetype(kit.archetype())) {
            case "Brawler" -> "Needs commitment and can struggle if kited or forced to whiff.";
            case "Striker" -> "Punish windows matter; missed burst leaves downtime and openings.";
            case "Controller" -> "Lower direct damage; must convert control into melee or punish hits.";
            case "Summoner" -> "Requires setup and summon management; pressure drops if helpers are cleared.";
            default -> "More technical than direct; mistakes can leave the kit feeling inconsistent.";
        };
    }

    private static String difficulty(RPGController.KitInfo kit) {
        String id = kit.id();
        // Ids are checked in order and the first match wins. Any id not listed in these three
        // checks gets "Difficulty: Medium".
        if (id.equals("divergent_fist") || id.equals("ratio") || id.equals("disaster_flames")) return "Difficulty: Easy-Medium";
        if (id.equals("ten_shadows") || id.equals("geto") || id.equals("copy") || id.equals("idle_death_gamble") || id.equals("judgeman")) return "Difficulty: Hard";
        if (id.equals("limitless") || id.equals("mahito") || id.equals("construction") || id.equals("mythical_beast_amber")) return "Difficulty: Medium-Hard";
        return "Difficulty: Medium";
    }
}
