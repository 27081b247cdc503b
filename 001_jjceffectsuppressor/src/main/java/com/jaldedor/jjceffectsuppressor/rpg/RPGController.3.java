package com.jaldedor.jjceffectsuppressor.rpg;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class RPGController {
    public record KitInfo(String id, String displayName, int base, String race, String archetype, String lore, String playstyle) {
        public String description() { return playstyle; }
    }

    private static void applyChosenKitToJjc(ServerPlayer player, KitInfo kit) {
        invokeJjcSelectProcedure(player, kit);

        Object vars = getVars(player);
        if (vars != null) {
            // Force the selected technique; fall back to the kit's base value when unset or 42.
            double selectedCt = compactTechniqueValue(getDouble(vars, "PlayerCurseTechnique", 0.0), kit.base());
            if (selectedCt <= 0.0 || Math.round(selectedCt) == Math.round(42.0)) selectedCt = kit.base() / 100.0;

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

        setSelectedMoveSlot(player, 1);
    }

    private static void invokeJjcSelectProcedure(ServerPlayer player, KitInfo kit) {
        for (String procedureName : selectProcedureCandidates(kit)) {
            if (tryInvokeJjcProcedure(player, "net.mcreator.jujutsucraft.procedures." + procedureName)) return;
        }
    }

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

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("jjcrpg")
            .executes(ctx -> { menu(ctx.getSource().m_81375_()); return 1; })

            .then(Commands.m_82127_("menu")
                .executes(ctx -> { menu(ctx.getSource().m_81375_()); return 1; })
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                    .requires(s -> s.m_6761_(2))
                    .executes(ctx -> {
                        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                        promptRpgMenuForTarget(ctx.getSource(), target);
                        return 1;
                    })))

            // Admin command: prompts the RPG menu for the given player.
            .then(Commands.m_82127_("promptmenu")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                    .executes(ctx -> {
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
            toggleBindDebug(ctx.getSource().m_81375_());
            return 1;
        }));
    }
}
