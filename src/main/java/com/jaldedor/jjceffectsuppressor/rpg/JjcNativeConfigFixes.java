package com.jaldedor.jjceffectsuppressor.rpg;

import com.jaldedor.jjceffectsuppressor.JJCEffectSuppressor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Settings inside JujutsuCraft's own mod that have to be changed for the RPG system
 * to work as intended. They could be set by hand in jujutsucraft.toml and the game
 * rules; this class applies them on every launch so the player doesn't have to.
 *
 * <ul>
 *     <li>Force JJC's {@code doVanillaMobSpawning} config (server AND client side) to {@code true}.
 *     With it {@code false}, {@code WhenEntitySpawnsProcedure} cancels vanilla hostile mob
 *     spawns.</li>
 *     <li>Disable the {@code jujutsuGainFame} gamerule, since custom advancement progression
 *     replaces JJC fame; this also suppresses the per-kill "Gained [point] Reputation" message.</li>
 * </ul>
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

    /** Reflected {@code JujutsucraftModVariables$MapVariables.clientSide} field. */
    private static Field clientSideInstanceField;
    private static Field clientVanillaMobFlagField;
    /**
     * Set after the first failure in the client path and never cleared. Later joins then return at
     * once, so a broken lookup logs one warning per run instead of one per entity.
     */
    private static boolean clientFlagReflectionFailed;

    private JjcNativeConfigFixes() {
    }

    /**
     * Enables JJC's vanilla mob spawning config value in memory before the server starts.
     */
    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        // This is a compile-time constant. Setting it to false turns off this handler, the client
        // join path and the world-flag refresh.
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
            Object configValue = configClass.getField("doVanillaMobSpawning").get(null);
            if (configValue == null) {
                return;
            }
            Object currentValue = configValue.getClass().getMethod("get").invoke(configValue);
            // An existing true value is left alone: no set call and no log line.
            if (Boolean.TRUE.equals(currentValue)) {
                return;
            }
            // Scan for a one-argument "set" method, since its parameter type may be Object,
            // Boolean or boolean.
            Method setter = findSetMethod(configValue.getClass());
            if (setter == null) {
                // No setter was found, so there is no throwable and the warning is logged with
                // null.
                warnManualConfig(null);
                return;
            }
            // Boolean.TRUE fits all three parameter types that findSetMethod accepts. Reflection
            // unboxes it for a primitive boolean parameter.
            setter.invoke(configValue, Boolean.TRUE);
            JJCEffectSuppressor.LOGGER.info(
                    "Forced JujutsuCraft doVanillaMobSpawning=true in memory. JJC's "
                            + "WhenEntitySpawnsProcedure no longer cancels vanilla hostile mob "
                            + "spawns on either the server or the client.");
        } catch (ClassNotFoundException | NoSuchFieldException ignored) {
            // JJC absent or its config field renamed; nothing to fix.
        } catch (Throwable t) {
            warnManualConfig(t);
        }
    }

    /**
     * Finds a public single-argument {@code set} method that accepts an {@link java.lang.Object}
     * or a boxed/unboxed {@link java.lang.Boolean}, covering variations of the config value API.
     *
     * @param valueClass ForgeConfigSpec.BooleanValue class
     * @return set method for the config spec, or null
     */
    private static Method findSetMethod(Class<?> valueClass) {
        // getMethods includes inherited public methods in no fixed order. When several matching
        // overloads exist, whichever comes first is used.
        for (Method method : valueClass.getMethods()) {
            if (!"set".equals(method.getName()) || method.getParameterCount() != 1) {
                continue;
            }
            Class<?> parameterType = method.getParameterTypes()[0];
            if (parameterType == Object.class || parameterType == Boolean.class
                    || parameterType == Boolean.TYPE) {
                return method;
            }
        }
        return null;
    }

    private static void warnManualConfig(Throwable t) {
        JJCEffectSuppressor.LOGGER.warn(
                "Could not force JujutsuCraft doVanillaMobSpawning. Set 'doVanillaMobSpawning = "
                        + "true' under [general] in config/jujutsucraft.toml, or vanilla "
                        + "hostile mobs will not spawn.", t);
    }

    /**
     * Once the server is running, turns off JJC's fame gamerule and refreshes the world-save
     * vanilla mob spawning flag. Failures are skipped or logged rather than crashing server startup.
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        // The two steps are independent and each catches its own errors, so a failure in the
        // gamerule step does not stop the world-flag refresh.
        disableJjcFameGamerule(server);
        refreshVanillaMobSpawningWorldFlag(server);
    }

    /**
     * Companion to {@link #forceVanillaMobSpawningConfig}: forces the client-side copy of JJC's
     * {@code config_doVanillaMobSpawning} flag whenever an entity joins a client level.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void ensureClientVanillaMobSpawningFlag(EntityJoinLevelEvent event) {
        // Only re-check client levels.
        if (!event.getLevel().m_5776_()) {
            return;
        }
        // Because this handler has HIGHEST priority, the flag is set before lower-priority
        // listeners of the same join event run. After the first successful lookup, each call costs
        // two reflective reads.
        forceClientVanillaMobSpawningFlag();
    }

    private static void forceClientVanillaMobSpawningFlag() {
        if (!FORCE_ENABLE_JJC_VANILLA_MOB_SPAWNING || clientFlagReflectionFailed) {
            return;
        }
        try {
            // Both fields are resolved here once and then reused on every join. If the second
            // lookup throws, clientSideInstanceField stays set while clientVanillaMobFlagField is
            // null. The failure flag then blocks any later use of that half-filled cache.
            if (clientSideInstanceField == null) {
                Class<?> mapVarsClass = Class.forName(
                        "net.mcreator.jujutsucraft.network.JujutsucraftModVariables$MapVariables");
                clientSideInstanceField = mapVarsClass.getDeclaredField("clientSide");
                clientSideInstanceField.setAccessible(true);
                clientVanillaMobFlagField = mapVarsClass.getDeclaredField("config_doVanillaMobSpawning");
                clientVanillaMobFlagField.setAccessible(true);
            }
            Object clientVars = clientSideInstanceField.get(null);
            // A null instance is not treated as a failure. The failure flag stays clear, so the
            // next client-level join tries again.
            if (clientVars == null) {
                return;
            }
            // Writes and logs only when the flag is off. The info line appears once each time the
            // flag is found false, not on every entity join.
            if (!clientVanillaMobFlagField.getBoolean(clientVars)) {
                clientVanillaMobFlagField.setBoolean(clientVars, true);
                JJCEffectSuppressor.LOGGER.info(
                        "Forced client-side JujutsuCraft config_doVanillaMobSpawning=true. "
                                + "The client will no longer cancel vanilla mob spawns, which "
                                + "is what made them invisible.");
            }
        } catch (Throwable t) {
            clientFlagReflectionFailed = true;
            JJCEffectSuppressor.LOGGER.warn(
                    "Could not force client-side JujutsuCraft doVanillaMobSpawning. If vanilla "
                            + "mobs are invisible, set 'doVanillaMobSpawning = true' in the "
                            + "CLIENT's config/jujutsucraft.toml.", t);
        }
    }

    /**
     * Best-effort: flips JJC's shared {@code config_doVanillaMobSpawning} world flag on the
     * overworld's {@code MapVariables} and syncs it. Silently skips when JJC is absent or its
     * internals have changed shape.
     */
    private static void refreshVanillaMobSpawningWorldFlag(MinecraftServer server) {
        if (!FORCE_ENABLE_JJC_VANILLA_MOB_SPAWNING || server == null) {
            return;
        }
        try {
            ServerLevel overworld = server.m_129783_();
            if (overworld == null) {
                return;
            }
            Class<?> mapVarsClass = Class.forName(
                    "net.mcreator.jujutsucraft.network.JujutsucraftModVariables$MapVariables");
            // The static get is invoked with a null receiver and the overworld. Only the
            // overworld's MapVariables is touched.
            Object mapVars = mapVarsClass.getMethod("get", LevelAccessor.class).invoke(null, overworld);
            if (mapVars == null) {
                return;
            }
            Field serverFlag = mapVarsClass.getField("config_doVanillaMobSpawning");
            // Already true means there is no write, no syncData call and no log line.
            if (serverFlag.getBoolean(mapVars)) {
                return;
            }
            // The flag is set before syncData runs, so the sync sees the new value.
            serverFlag.setBoolean(mapVars, true);
            mapVarsClass.getMethod("syncData", LevelAccessor.class).invoke(mapVars, overworld);
            JJCEffectSuppressor.LOGGER.info("Refreshed JujutsuCraft world flag "
                    + "config_doVanillaMobSpawning=true.");
        } catch (ClassNotFoundException | NoSuchFieldException | NoSuchMethodException ignored) {
            // JJC absent or internals changed.
        } catch (Throwable t) {
            JJCEffectSuppressor.LOGGER.warn(
                    "Could not refresh the JujutsuCraft config_doVanillaMobSpawning world flag.", t);
        }
    }

    private static void disableJjcFameGamerule(MinecraftServer server) {
        if (!FORCE_DISABLE_JJC_FAME_GAMERULE || server == null) {
            return;
        }
        try {
            Class<?> gameRules = Class.forName("net.mcreator.jujutsucraft.init.JujutsucraftModGameRules");
            Object key = gameRules.getField("JUJUTSU_GAIN_FAME").get(null);
            // The pattern test also rejects null. A field of any other type is skipped silently.
            if (!(key instanceof GameRules.Key<?> rawKey)) {
                return;
            }
            // The Key's type argument is erased and so not checked by this cast. If the rule is
            // not a BooleanValue, the assignment on the next statement throws ClassCastException,
            // which the Throwable catch logs as a warning.
            @SuppressWarnings("unchecked")
            GameRules.Key<GameRules.BooleanValue> booleanKey =
                    (GameRules.Key<GameRules.BooleanValue>) rawKey;
            GameRules.BooleanValue rule = server.m_129900_().m_46170_(booleanKey);
            // A null rule, or one whose m_46223_ is already false, needs no change and logs
            // nothing.
            if (rule == null || !rule.m_46223_()) {
                return;
            }
            rule.m_46246_(false, server);
            JJCEffectSuppressor.LOGGER.info(
                    "Set gamerule jujutsuGainFame=false: custom advancement progression "
                            + "replaces JJC fame, and this also suppresses the "
                            + "'Gained [point] Reputation' kill message.");
        } catch (ClassNotFoundException | NoSuchFieldException ignored) {
            // JJC not installed or internals changed; nothing was disabled.
        } catch (Throwable t) {
            JJCEffectSuppressor.LOGGER.warn(
                    "Could not disable the jujutsuGainFame gamerule; run "
                            + "'/gamerule jujutsuGainFame false' manually.", t);
        }
    }
}
