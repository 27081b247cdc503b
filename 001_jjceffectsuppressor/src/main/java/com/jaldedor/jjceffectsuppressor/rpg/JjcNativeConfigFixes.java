package com.jaldedor.jjceffectsuppressor.rpg;

import com.jaldedor.jjceffectsuppressor.JJCEffectSuppressor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Settings inside JujutsuCraft's own mod that have to be changed for the RPG system
 * to work as intended. They could be set by hand in jujutsucraft.toml and the game
 * rules; this class applies them on every launch so the player doesn't have to.
 */
public final class JjcNativeConfigFixes {

    /**
     * Whether JJC's jujutsuGainFame gamerule is turned off when the server starts. Custom
     * advancement progression replaces JJC fame, and turning it off also suppresses the
     * "Gained [point] Reputation" kill message.
     */
    private static final boolean FORCE_DISABLE_JJC_FAME_GAMERULE = true;

    /**
     * Whether JJC's doVanillaMobSpawning config value and the world-save flag
     * config_doVanillaMobSpawning are forced on, so JJC's WhenEntitySpawnsProcedure
     * does not cancel vanilla hostile mob spawns.
     */
    private static final boolean FORCE_ENABLE_JJC_VANILLA_MOB_SPAWNING = true;

    private JjcNativeConfigFixes() {
    }

    /**
     * Enables JJC's vanilla mob spawning config value in memory before the server starts.
     */
    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        if (!FORCE_ENABLE_JJC_VANILLA_MOB_SPAWNING) {
            return;
        }

        forceVanillaMobSpawningConfig();
    }

    /**
     * Modifies the {@code JujutsucraftConfig#doVanillaMobSpawning} {@link net.minecraftforge.common.ForgeConfigSpec.BooleanValue}
     * at runtime. The value is accessed via reflection rather than compiled against, so a missing or changed
     * JujutsuCraft class does not break startup. If anything fails a warning is logged and the game continues,
     * with vanilla hostile mobs possibly not spawning.
     */
    private static void forceVanillaMobSpawningConfig() {
        try {
            Class<?> configClass = Class.forName("net.mcreator.jujutsucraft.JujutsucraftConfig");
            Object spec = configClass.getField("doVanillaMobSpawning").get(null);
            if (spec == null) {
                return;
            }

            Object current = spec.getClass().getMethod("get").invoke(spec);
            if (Boolean.TRUE.equals(current)) {
                return;
            }

            Method set = findSetMethod(spec.getClass());
            if (set == null) {
                warnManualConfig(null);
                return;
            }

            set.invoke(spec, Boolean.TRUE);
            JJCEffectSuppressor.LOGGER.info(
                    "Forced JujutsuCraft doVanillaMobSpawning=true in memory. JJC's WhenEntitySpawnsProcedure no longer cancels"
                            + " vanilla hostile mob spawns on either the server or the client.");
        } catch (ClassNotFoundException | NoSuchFieldException missing) {
            // Class or field is absent in this JujutsuCraft version; nothing to do, no warning.
        } catch (Throwable orOther) {
            warnManualConfig(orOther);
        }
    }

    /**
     * Finds a public single-argument {@code set} method that accepts an {@link java.lang.Object}
     * or a boxed/unboxed {@link java.lang.Boolean}, covering variations of the config value API.
     *
     * @param specClass ForgeConfigSpec.BooleanValue class
     * @return set method for the config spec, or null
     */
    private static Method findSetMethod(Class<?> specClass) {
        for (Method method : specClass.getMethods()) {
            if (!"set".equals(method.getName()) || method.getParameterCount() != 1) {
                continue;
            }

            Class<?> param = method.getParameterTypes()[0];
            if (param == Object.class || param == Boolean.class || param == boolean.class) {
                return method;
            }
        }
        return null;
    }

    private static void warnManualConfig(Throwable cause) {
        JJCEffectSuppressor.LOGGER.warn(
                "Could not force JujutsuCraft doVanillaMobSpawning. Set 'doVanillaMobSpawning = true' under"
                        + " [general] in config/jujutsucraft.toml, or vanilla hostile mobs will not spawn.", cause);
    }

    /**
     * Once the server is running, turns off JJC's fame gamerule and refreshes the world-save
     * vanilla mob spawning flag. Failures are skipped or logged rather than crashing server startup.
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();

        if (FORCE_DISABLE_JJC_FAME_GAMERULE) {
            disableJjcFameGamerule(server);
        }

        if (FORCE_ENABLE_JJC_VANILLA_MOB_SPAWNING) {
            refreshVanillaMobSpawningWorldFlag(server);
        }
    }

    /**
     * Sets the world-save copy of the flag ({@code MapVariables#config_doVanillaMobSpawning}) on the
     * overworld to true and syncs it, if it is not already set. Everything is done via reflection;
     * missing classes, fields or methods are skipped silently, other failures are logged.
     */
    private static void refreshVanillaMobSpawningWorldFlag(MinecraftServer server) {
        if (server == null) {
            return;
        }

        try {
            ServerLevel overworld = server.m_129783_();
            if (overworld == null) {
                return;
            }

            Class<?> mapVarsClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables$MapVariables");
            Object mapVars = mapVarsClass.getMethod("get", LevelAccessor.class).invoke(null, overworld);
            if (mapVars == null) {
                return;
            }

            Field flag = mapVarsClass.getField("config_doVanillaMobSpawning");
            if (flag.getBoolean(mapVars)) {
                return;
            }

            flag.setBoolean(mapVars, true);
            mapVarsClass.getMethod("syncData", LevelAccessor.class).invoke(mapVars, overworld);
            JJCEffectSuppressor.LOGGER.info("Refreshed JujutsuCraft world flag config_doVanillaMobSpawning=true.");
        } catch (ClassNotFoundException | NoSuchFieldException | NoSuchMethodException missing) {
            // This JujutsuCraft version lacks the flag or its accessors; nothing to refresh.
        } catch (Throwable other) {
            JJCEffectSuppressor.LOGGER.warn("Could not refresh the JujutsuCraft config_doVanillaMobSpawning world flag.", other);
        }
    }

    private static void disableJjcFameGamerule(MinecraftServer server) {
        if (server == null) {
            return;
        }

        try {
            Class<?> gameRules = Class.forName("net.mcreator.jujutsucraft.init.JujutsucraftModGameRules");
            // JUJUTSU_GAIN_FAME is Key<BooleanValue>, so the raw Object has to be narrowed (unchecked)
            // to use it with the typed GameRules lookup below.
            Object key = gameRules.getField("JUJUTSU_GAIN_FAME").get(null);
            if (!(key instanceof GameRules.Key<?>)) {
                return; // Not a gamerule key; skip instead of throwing a cast exception.
            }

            @SuppressWarnings("unchecked")
            GameRules.Key<GameRules.BooleanValue> fameKey = (GameRules.Key<GameRules.BooleanValue>) key;

            GameRules.BooleanValue rule = server.m_129900_().m_46170_(fameKey);
            if (rule == null || !rule.m_46223_()) {
                return;
            }

            rule.m_46246_(false, server);
            JJCEffectSuppressor.LOGGER.info(
                    "Set gamerule jujutsuGainFame=false: custom advancement progression replaces JJC fame, and this also"
                            + " suppresses the 'Gained [point] Reputation' kill message.");
        } catch (ClassNotFoundException | NoSuchFieldException missing) {
            // Gamerule class or field is absent in this JujutsuCraft version; no need to flag as an error.
        } catch (Throwable other) {
            JJCEffectSuppressor.LOGGER.warn(
                    "Could not disable the jujutsuGainFame gamerule; run '/gamerule jujutsuGainFame false' manually.", other);
        }
    }
}
