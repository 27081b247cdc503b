package com.jaldedor.jjceffectsuppressor.rpg;
import com.jaldedor.jjceffectsuppressor.network.RpgMenuActionPacket;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class RPGController {

    public static void toggleBindDebug(net.minecraft.server.level.ServerPlayer player) {
        boolean next = !player.getPersistentData().m_128471_("jjces_bind_debug");
        player.getPersistentData().m_128379_("jjces_bind_debug", next);
        player.m_213846_(net.minecraft.network.chat.Component.m_237113_("JJC CT bind debug " + (next ? "ON" : "OFF") + "."));
    }

    @SubscribeEvent
    public static void onPlayerLoginRpgSelection(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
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

    private static void copyVanillaProgressionFlags(net.minecraft.nbt.CompoundTag from, net.minecraft.nbt.CompoundTag to) {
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
    private static void copyCurseCirculationData(net.minecraft.nbt.CompoundTag from, net.minecraft.nbt.CompoundTag to) {
        if (from == null || to == null) {
            return;
        }
        net.minecraft.nbt.CompoundTag fromP = from.m_128469_("PlayerPersisted");
        net.minecraft.nbt.CompoundTag toP = to.m_128469_("PlayerPersisted");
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
        if (any) {
            to.m_128365_("PlayerPersisted", toP);
        }
    }

    public static void refreshAdvancementProgression(ServerPlayer player) {
        if (player == null) {
            return;
        }
        applyVanillaAdvancementProgression(player, false);
    }

    private static void applyVanillaAdvancementProgression(ServerPlayer player, boolean notify) {
        if (player == null || player.m_20194_() == null) {
            return;
        }

        forceSorcererFlag(player);

        VanillaAdvancementProgress progress = vanillaAdvancementProgress(player);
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
        boolean domainUnlocked = enteredNether && enteredEnd && !domainExcluded;

        setSkillAndJjcAdvancement(player, "simple_domain", enteredNether, "mastery_simple_domain");
        setSkillAndJjcAdvancement(player, "falling_blossom", enteredNether, "mastery_falling_blossom_emotion");
        RPGData.setSkill(player, "domain_expansion", domainUnlocked);
        enforceJjcDomainExpansionAdvancements(player, domainUnlocked);

        int rctLevel = rctLevelFromVanillaProgress(player);
        RPGData.setSkill(player, "rct", rctLevel >= 1);
        RPGData.setSkill(player, "rct2", rctLevel >= 2);
        RPGData.setRctRefinement(player, rctLevel);
        enforceJjcRctAdvancements(player, rctLevel);

        maintainJjcCursedEnergyCapacity(player, vars);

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

        player.getPersistentData().m_128347_("jjces_advancement_grade_percent", progress.percent());
        player.getPersistentData().m_128405_("jjces_advancement_grade_done", progress.done());
        player.getPersistentData().m_128405_("jjces_advancement_grade_total", progress.total());

        if (notify && !oldGrade.equals(grade)) {
            player.m_213846_(net.minecraft.network.chat.Component.m_237113_(
                    "Advancement grade updated: " + grade + " (" + progress.done() + "/" + progress.total()
                            + " vanilla advancements)."));
        }
    }

    private record VanillaAdvancementProgress(int done, int total, double percent) { }

    private static VanillaAdvancementProgress vanillaAdvancementProgress(ServerPlayer player) {
        int done = 0;
        int total = 0;
        try {
            for (net.minecraft.advancements.Advancement advancement : player.m_20194_().m_129889_().m_136028_()) {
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
        double pct = total <= 0 ? 0.0 : ((double) done / (double) total);
        return new VanillaAdvancementProgress(done, Math.max(0, total), pct);
    }

    public record GradeStep(double threshold, String name) { }

    /**
     * Grade ladder in ascending order of the share of vanilla advancements
     * a player needs to reach each grade.
     */
    public static final java.util.List<GradeStep> GRADE_LADDER = java.util.List.of(
            new GradeStep(0.00, "Grade 4"),
            new GradeStep(0.10, "Grade 3"),
            new GradeStep(0.30, "Semi Grade 2"),
            new GradeStep(0.50, "Grade 2"),
            new GradeStep(0.60, "Semi Grade 1"),
            new GradeStep(0.80, "Grade 1"),
            new GradeStep(1.00, "Special Grade")
    );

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
        for (GradeStep step : GRADE_LADDER) {
            if (pct < step.threshold()) return step;
        }
        return null;
    }

    /** Threshold of the tier the player is currently in (0.0 if none). */
    public static double currentGradeThreshold(double pct) {
        double current = 0.0;
        for (GradeStep step : GRADE_LADDER) {
            if (pct >= step.threshold()) current = step.threshold();
        }
        return current;
    }

    public static double advancementPercent(ServerPlayer player) {
        return player.getPersistentData().m_128459_("jjces_advancement_grade_percent");
    }

    public static int advancementDone(ServerPlayer player) {
        return player.getPersistentData().m_128451_("jjces_advancement_grade_done");
    }

    public static int advancementTotal(ServerPlayer player) {
        return player.getPersistentData().m_128451_("jjces_advancement_grade_total");
    }

    private static double jjcLevelForGradeName(String grade) {
        String g = grade == null ? "" : grade.toLowerCase(java.util.Locale.ROOT);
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

    private static void clearJjcFame(Object vars) {
        if (vars == null) {
            return;
        }
        for (java.lang.reflect.Field field : vars.getClass().getFields()) {
            String name = field.getName() == null ? "" : field.getName().toLowerCase(java.util.Locale.ROOT);
            if (name.contains("fame")) {
                setNumber(vars, field.getName(), 0.0D);
            }
        }
    }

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
                String path = id.m_135815_().toLowerCase(java.util.Locale.ROOT);
                if (!path.contains("domain")) {
                    continue;
                }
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

    private static void temporarilyRaiseJjcFameForDomainCast(Object vars) {
        if (vars == null) {
            return;
        }
        try {
            for (java.lang.reflect.Field field : vars.getClass().getFields()) {
                String name = field.getName() == null ? "" : field.getName().toLowerCase(java.util.Locale.ROOT);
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
            baseline = 60.0D;
        } else {
            double technique = getDouble(vars, "PlayerCurseTechnique", 0.0D);
            if (technique <= 0.0D) {
                return;
            }
            // Technique 5 uses 400, all others 200.
            baseline = Math.round(technique) == 5L ? 400.0D : 200.0D;
        }

        double former = getDouble(vars, "PlayerCursePowerFormer", 0.0D);
        if (former < baseline) {
            former = baseline;
            setNumber(vars, "PlayerCursePowerFormer", former);
        }
        double level = Math.max(1.0D, getDouble(vars, "PlayerLevel", 1.0D));
        double nativeMax = former * Math.round((2.0D + level) / 1.1D);
        // Cursed Circulation: add the bonus max CE on top of the formula value.
        nativeMax += ccCeReserveBonus(player);
        if (getDouble(vars, "PlayerCursePowerMAX", 0.0D) < nativeMax) {
            setNumber(vars, "PlayerCursePowerMAX", nativeMax);
        }
    }


}
