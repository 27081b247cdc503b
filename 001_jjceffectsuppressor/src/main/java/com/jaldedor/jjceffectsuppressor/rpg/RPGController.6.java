package com.jaldedor.jjceffectsuppressor.rpg;

import com.jaldedor.jjceffectsuppressor.CombatController;
import com.jaldedor.jjceffectsuppressor.network.RpgMenuActionPacket;
import java.util.Locale;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class RPGController {

    public record KitInfo(String id, String displayName, int base, String race, String archetype, String lore, String playstyle) {
        public String description() { return playstyle; }
    }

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

    private static void refreshChosenKitWithoutNativeSelect(ServerPlayer player) {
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

        Object vars = getVars(player);

        if (vars != null) {
            double selectedCt = compactTechniqueValue(getDouble(vars, "PlayerCurseTechnique", 0.0), kit.base());

            // An empty or placeholder technique value falls back to the kit's own base.
            if (selectedCt <= 0.0 || Math.round(selectedCt) == Math.round(42.0)) {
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

    @SubscribeEvent
    public static void onXpDrop(LivingExperienceDropEvent event) {
        event.setDroppedExperience(0);
    }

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

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        int initialSyncTicks = player.getPersistentData().m_128451_("jjces_rpg_initial_sync_ticks");

        if (initialSyncTicks > 0) {
            initialSyncTicks--;
            player.getPersistentData().m_128405_("jjces_rpg_initial_sync_ticks", initialSyncTicks);

            if (initialSyncTicks == 20 || initialSyncTicks == 1) {
                RpgMenuActionPacket.sendRefresh(player);
            }
        }

        if (needsInnateSelection(player) && player.f_19797_ % 40 == 0) {
            RpgMenuActionPacket.sendRefresh(player);
        }

        int forceOpenTicks = player.getPersistentData().m_128451_("jjces_rpg_force_open_ticks");

        if (forceOpenTicks > 0) {
            if (!needsInnateSelection(player)) {
                player.getPersistentData().m_128405_("jjces_rpg_force_open_ticks", 0);
                player.getPersistentData().m_128379_("jjces_rpg_force_open_menu", false);
            } else {
                player.getPersistentData().m_128405_("jjces_rpg_force_open_ticks", forceOpenTicks - 1);

                if (forceOpenTicks % 20 == 0 || forceOpenTicks <= 3) {
                    RpgMenuActionPacket.sendRefresh(player);
                }
            }
        }

        int commandOpenTicks = player.getPersistentData().m_128451_("jjces_rpg_command_open_select_ticks");

        if (commandOpenTicks > 0) {
            player.getPersistentData().m_128405_("jjces_rpg_command_open_select_ticks", commandOpenTicks - 1);

            if (commandOpenTicks % 20 == 0 || commandOpenTicks <= 3) {
                RpgMenuActionPacket.sendRefresh(player);
            }
        }

        int genericPromptTicks = player.getPersistentData().m_128451_("jjces_rpg_prompt_menu_ticks");

        if (genericPromptTicks > 0) {
            player.getPersistentData().m_128405_("jjces_rpg_prompt_menu_ticks", genericPromptTicks - 1);

            if (genericPromptTicks % 20 == 0 || genericPromptTicks <= 3) {
                RpgMenuActionPacket.sendRefresh(player);
            }
        }

        int starterCleanupTicks = player.getPersistentData().m_128451_("jjces_starter_item_cleanup_ticks");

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

            if (restoreProgressionTicks <= 1) {
                restoreCustomProgressionAfterNativeDomainCast(player);
            }
        }

        if (player.f_19797_ % 20 == 0) {
            Object vars = getVars(player);
            clearJjcFame(vars);
            syncJjcVars(vars, player);
        }

        if (player.f_19797_ % 80 == 0) {
            applyVanillaAdvancementProgression(player, true);
        }

        if (("heavenly_restriction".equals(RPGData.selectedKit(player)) || isHeavenlyRestrictionUser(player))
                && player.f_19797_ % 20 == 0) {
            removePhysicallyGiftedOrbItems(player);
        }

        player.getPersistentData().m_128473_("jjces_ce_cap_sync_ticks");

        if (CombatController.tickRpgQuickcastReleaseCleanup(player)) {
            return;
        }

        // Holding the quickcast key keeps a small grace window alive; releasing lets it count down.
        int quickTicks = player.getPersistentData().m_128451_("jjces_rpg_quickcast_ticks");

        if (player.getPersistentData().m_128471_("jjces_rpg_holding_quickcast")) {
            player.getPersistentData().m_128405_("jjces_rpg_quickcast_ticks", Math.max(quickTicks, 4));
        } else if (quickTicks > 0) {
            player.getPersistentData().m_128405_("jjces_rpg_quickcast_ticks", quickTicks - 1);
        }
    }

    public static boolean shouldForceOpenInnateMenu(ServerPlayer player) {
        if (player == null) {
            return false;
        }

        if (player.getPersistentData().m_128451_("jjces_rpg_command_open_select_ticks") > 0) {
            return true;
        }

        return needsInnateSelection(player);
    }

    public static void requestSelectionScreenViaCommand(ServerPlayer player) {
        if (player == null) {
            return;
        }

        player.getPersistentData().m_128405_("jjces_rpg_command_open_select_ticks", 100);

        RpgMenuActionPacket.sendRefresh(player);
    }

    public static boolean consumeForceOpenMenu(ServerPlayer player) {
        return shouldForceOpenInnateMenu(player);
    }

    public static boolean needsInnateSelection(ServerPlayer player) {
        if (player == null) {
            return false;
        }

        forceSorcererFlag(player);

        return RPGData.selectedKit(player).isBlank();
    }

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

    private static void scheduleStarterItemCleanup(ServerPlayer player) {
        if (player == null) {
            return;
        }

        player.getPersistentData().m_128405_(
                "jjces_starter_item_cleanup_ticks",
                Math.max(player.getPersistentData().m_128451_("jjces_starter_item_cleanup_ticks"), 80)
        );

        removeJjcStarterSelectionItems(player);
        removePhysicallyGiftedOrbItems(player);
    }

    private static void removeJjcStarterSelectionItems(ServerPlayer player) {
        if (player == null) {
            return;
        }

        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);

            if (isJjcStarterSelectionItem(stack)) {
                player.m_150109_().m_6836_(i, ItemStack.f_41583_);
            }
        }

        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack equipped = player.m_6844_(slot);

            if (isJjcStarterSelectionItem(equipped)) {
                player.m_8061_(slot, ItemStack.f_41583_);
            }
        }
    }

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

    private static void menu(ServerPlayer player) {
        resetTechniqueAndPrompt(player, null);
    }

    private static void promptRpgMenuForTarget(CommandSourceStack source, ServerPlayer target) {
        if (target == null) {
            return;
        }

        resetTechniqueAndPrompt(target, source);
    }

    public static void forceOpenInnateSelector(ServerPlayer player) {
        resetTechniqueAndPrompt(player, null);
    }

    public static void forceOpenInnateSelector(CommandSourceStack source, ServerPlayer target) {
        resetTechniqueAndPrompt(target, source);
    }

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
}
