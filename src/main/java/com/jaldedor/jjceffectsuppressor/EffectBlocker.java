/*
 * Stops a JujutsuCraft addon's passive buffs from reaching players: denied or stripped status
 * effects, attribute bases forced to vanilla values, and health increases rolled back. Forge event
 * handlers drive it, alongside admin commands and static checks that other code calls for commands
 * and health changes. Each player tick runs sanitizePlayer at the start and end phases: it resets
 * attributes, strips effects at end, rolls back or clamps health, then records the legal health.
 * The final damage event stores the expected post-damage health as a cap that the end tick counts
 * down. Three UUID-keyed maps hold this state; logout, death, respawn and clone clear them.
 */
package com.jaldedor.jjceffectsuppressor;

import com.jaldedor.jjceffectsuppressor.rpg.CurseCirculation;
import com.jaldedor.jjceffectsuppressor.rpg.JakesTeams;
import com.jaldedor.jjceffectsuppressor.rpg.RPGController;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class EffectBlocker {
    /**
     * Vanilla targets that clampBlockedStats and the health clamps pull a player back to; 20.0 is
     * also the ceiling for every stored health value.
     */
    private static final float VANILLA_PLAYER_MAX_HEALTH = 20.0F;
    private static final double VANILLA_PLAYER_BASE_ATTACK_DAMAGE = 1.0D;
    private static final double VANILLA_PLAYER_BASE_ATTACK_SPEED = 4.0D;
    /**
     * Number of end-phase ticks a damage cap lasts: tickRecentDamageCap counts 8 down to 1 and
     * then drops both cap entries, so the cap applies through eight end-phase sanitize passes.
     */
    private static final int RECENT_DAMAGE_CAP_TICKS = 8;
    /**
     * Logging switch checked by noteBlockedJujutsuCraftPassiveCommand; when false, blocked
     * commands are never logged.
     */
    private static final boolean LOG_BLOCKED_JJC_PASSIVE_COMMANDS = true;
    /**
     * Time of the last logged blocked command, shared by all players; starting at 0 lets the very
     * first blocked command log at once.
     */
    private static long lastBlockedJjcPassiveCommandLogMs = 0L;
    // Last legitimate (vanilla-capped) health per player, used as the target when
    // an illegal health increase is rolled back.
    private static final Map<UUID, Float> LAST_LEGIT_PLAYER_HEALTH = new HashMap<UUID, Float>();
    // Expected health after the most recent damage, enforced as a cap for a few ticks
    // so the damage is kept while any overheal is rolled back.
    private static final Map<UUID, Float> RECENT_DAMAGE_HEALTH_CAP = new HashMap<UUID, Float>();
    /**
     * Ticks left for each player's RECENT_DAMAGE_HEALTH_CAP entry; getHealthRollbackCap ignores a
     * cap whose timer is missing or zero.
     */
    private static final Map<UUID, Integer> RECENT_DAMAGE_CAP_TIMER = new HashMap<UUID, Integer>();
    /**
     * Entity-type namespaces that make a mob count as JujutsuCraft in isJujutsuCraftMob and the
     * jjc_entity_ids dump.
     */
    private static final Set<String> JJC_ENTITY_NAMESPACES = Set.of("jujutsucraft");
    /**
     * Extra full entity ids, compared as "namespace:path" strings, for mobs outside the namespaces
     * above; it is empty, so only the namespace match applies.
     */
    private static final Set<String> EXTRA_JJC_MOB_ENTITY_IDS = Set.of();
    /**
     * Full registry ids of the shared cooldown effects; players are denied these unless
     * CombatController allows the native domain cooldown.
     */
    private static final Set<String> JJC_SHARED_COOLDOWN_EFFECT_IDS = Set.of(
        "jujutsucraft:cooldown_time",
        "jujutsucraft:cooldown_time_combat",
        "jujutsucraft:cooldown_time_guard",
        "jujutsucraft:cooldown_time_back_step",
        "jujutsucraft:cooldown_time_simple_domain"
    );

    /**
     * All members are static; the class is only used as an event subscriber and helper holder.
     */
    private EffectBlocker() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // jjcselect with no argument opens the selection screen for the issuer and needs no
        // permission; the targets branch needs level 2.
        event.getDispatcher().register(
            Commands.m_82127_("jjcselect")
                .executes(context -> {
                    ServerPlayer self = context.getSource().m_81375_();
                    RPGController.requestSelectionScreenViaCommand(self);
                    context.getSource().m_288197_(
                        () -> net.minecraft.network.chat.Component.m_237113_("Opening the Innate selection screen."),
                        false
                    );
                    // Reports one success for the single issuer.
                    return 1;
                })
                .then(
                    Commands.m_82129_("targets", EntityArgument.m_91470_())
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> {
                            java.util.Collection<ServerPlayer> targets = EntityArgument.m_91477_(context, "targets");
                            for (ServerPlayer target : targets) {
                                RPGController.requestSelectionScreenViaCommand(target);
                            }
                            int count = targets.size();
                            context.getSource().m_288197_(
                                () -> net.minecraft.network.chat.Component.m_237113_("Opened the Innate selection screen for " + count + " player(s)."),
                                false
                            );
                            // Returns the number of players targeted, so a selector that matches
                            // nobody reports 0.
                            return count;
                        })
                )
        );
        // jjc_entity_ids lists every registered entity type whose namespace or full id matches the
        // two sets above, both in chat and in the server log.
        LiteralArgumentBuilder<net.minecraft.commands.CommandSourceStack> dumpJjcEntityIds =
            Commands.m_82127_("jjc_entity_ids")
                .requires(source -> source.m_6761_(2))
                .executes(context -> {
                    List<String> ids = new ArrayList<String>();
                    BuiltInRegistries.f_256780_.m_6566_().forEach(id -> {
                        if (JJC_ENTITY_NAMESPACES.contains(id.m_135827_()) || EXTRA_JJC_MOB_ENTITY_IDS.contains(id.toString())) {
                            ids.add(id.toString());
                        }
                    });
                    // Sorting keeps the output order stable between runs.
                    Collections.sort(ids);

                    net.minecraft.commands.CommandSourceStack source = context.getSource();
                    source.m_288197_(
                        () -> net.minecraft.network.chat.Component.m_237113_(
                            "Found " + ids.size() + " JujutsuCraft entity IDs. Also printed them to the server log."
                        ),
                        false
                    );

                    JJCEffectSuppressor.LOGGER.info("JujutsuCraft entity IDs detected by {}:", "jjc_effect_suppressor");
                    // When nothing matched, a hint is sent after the count message; the loop below
                    // then sends no rows and the command returns 0.
                    if (ids.isEmpty()) {
                        source.m_288197_(
                            () -> net.minecraft.network.chat.Component.m_237113_(
                                "No entity IDs matched namespace/list. If JJC uses a different namespace, add it to JJC_ENTITY_NAMESPACES."
                            ),
                            false
                        );
                    }

                    // Ids go out eight per line; 19 ids give rows of 8, 8 and 3, because the last
                    // subList ends at min(24, 19).
                    int rowSize = 8;
                    for (int i = 0; i < ids.size(); i += rowSize) {
                        // A fresh local each pass, so the lambda below captures that row's text.
                        String line = String.join(", ", ids.subList(i, Math.min(i + rowSize, ids.size())));
                        source.m_288197_(
                            () -> net.minecraft.network.chat.Component.m_237113_(line),
                            false
                        );
                        JJCEffectSuppressor.LOGGER.info(line);
                    }

                    return ids.size();
                });

        event.getDispatcher().register(dumpJjcEntityIds);

        // jjc_cc needs permission level 2 for every subcommand; get reads, set overwrites and
        // resetmint rebuilds a player's CC through CurseCirculation.
        event.getDispatcher().register(
            Commands.m_82127_("jjc_cc")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("get")
                    .executes(ctx -> {
                        // get with no player argument reports on the issuer.
                        ServerPlayer p = ctx.getSource().m_81375_();
                        reportCc(ctx.getSource(), p);
                        return 1;
                    })
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> {
                            reportCc(ctx.getSource(), EntityArgument.m_91474_(ctx, "player"));
                            return 1;
                        })
                    )
                )
                .then(Commands.m_82127_("set")
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("amount", com.mojang.brigadier.arguments.DoubleArgumentType.doubleArg(0.0))
                            .executes(ctx -> {
                                ServerPlayer p = EntityArgument.m_91474_(ctx, "player");
                                double amt = com.mojang.brigadier.arguments.DoubleArgumentType.getDouble(ctx, "amount");
                                CurseCirculation.setCc(p, amt);
                                ctx.getSource().m_288197_(
                                    () -> net.minecraft.network.chat.Component.m_237113_("Set " + p.m_36316_().getName() + " CC to " + amt),
                                    true);
                                return 1;
                            })
                        )
                    )
                )
                // Clears the player's mint ledger and advancement CC, then re-mints from scratch.
                .then(Commands.m_82127_("resetmint")
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> {
                            ServerPlayer p = EntityArgument.m_91474_(ctx, "player");
                            CurseCirculation.resetMintAndAdvancementCc(p);
                            ctx.getSource().m_288197_(
                                () -> net.minecraft.network.chat.Component.m_237113_(
                                    "Cleared mint ledger and re-minted from scratch for " + p.m_36316_().getName()),
                                true);
                            return 1;
                        })
                    )
                )
        );

        // Diagnostic: find the nearest JujutsuCraft-mod entity within 24 blocks of the
        // issuer and report its OWNER_UUID against the player's UUID, Ambush, friend_num,
        // and whether the addon's team logic treats it as an ally.
        event.getDispatcher().register(
            Commands.m_82127_("jjc_shikigami_info")
                .requires(source -> source.m_6761_(2))
                .executes(context -> {
                    ServerPlayer p = context.getSource().m_81375_();
                    // The box is inflated by 24 on every axis, so the search covers a cube, not a
                    // sphere of radius 24.
                    net.minecraft.world.phys.AABB box = p.m_20191_().m_82400_(24.0D);
                    LivingEntity nearest = null;
                    double best = Double.MAX_VALUE;
                    for (LivingEntity e
                        : p.m_284548_().m_45976_(LivingEntity.class, box)) {
                        ResourceLocation id =
                            BuiltInRegistries.f_256780_.m_7981_(e.m_6095_());
                        // Matches the literal "jujutsucraft" namespace only, not
                        // JJC_ENTITY_NAMESPACES or EXTRA_JJC_MOB_ENTITY_IDS.
                        if (id == null || !"jujutsucraft".equals(id.m_135827_())) {
                            continue;
                        }
                        // Keeps the entity with the smallest distance value; ties keep the first
                        // one found.
                        double d = e.m_20280_(p);
                        if (d < best) {
                            best = d;
                            nearest = e;
                        }
                    }
                    if (nearest == null) {
                        context.getSource().m_288197_(
                            () -> net.minecraft.network.chat.Component.m_237113_("No JujutsuCraft entity within 24 blocks."),
                            false
                        );
                        // Returns 0 when no candidate was found.
                        return 0;
                    }
                    net.minecraft.nbt.CompoundTag nbt = nearest.getPersistentData();
                    ResourceLocation id =
                        BuiltInRegistries.f_256780_.m_7981_(nearest.m_6095_());
                    String ownerUuid = nbt.m_128461_("OWNER_UUID");
                    // An entity counts as tamed whenever its persistent data holds a non-empty
                    // OWNER_UUID string.
                    boolean tamed = ownerUuid != null && !ownerUuid.isEmpty();
                    // Compares the stored string against the player's UUID in string form, so the
                    // comparison is exact and case-sensitive.
                    boolean ownedByMe = tamed && ownerUuid.equals(p.m_20149_());
                    String report = String.format(
                        "%s | tamed=%s ownedByMe=%s | OWNER_UUID='%s' myUUID='%s' | friend_num=%.3f Ambush=%s | addon ally=%s",
                        id, tamed, ownedByMe, ownerUuid, p.m_20149_(),
                        nbt.m_128459_("friend_num"), nbt.m_128471_("Ambush"),
                        JakesTeams.debugIsTeamProtected(nearest)
                    );
                    context.getSource().m_288197_(
                        () -> net.minecraft.network.chat.Component.m_237113_(report),
                        false
                    );
                    JJCEffectSuppressor.LOGGER.info("jjc_shikigami_info: {}", report);
                    return 1;
                })
        );
    }

    /**
     * Sends the player's CC rounded to one decimal; 12.345 shows as "12.3".
     */
    private static void reportCc(net.minecraft.commands.CommandSourceStack source, ServerPlayer player) {
        double cc = CurseCirculation.getCc(player);
        source.m_288197_(
            () -> net.minecraft.network.chat.Component.m_237113_(player.m_36316_().getName() + " CC: " + String.format("%.1f", cc)),
            false);
    }

    /**
     * Runs at highest priority so later listeners see the effect already denied.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        MobEffectInstance instance = event.getEffectInstance();
        if (instance == null) {
            return;
        }

        LivingEntity entity = event.getEntity();
        if (shouldBlockEffect(entity, instance.m_19544_())) {
            // Denying f_19616_ also pulls health down to the rollback cap at once, instead of
            // waiting for the next sanitize pass.
            if (entity instanceof Player player && instance.m_19544_() == MobEffects.f_19616_) {
                rollbackIllegalHealthIncrease(player);
            }
            event.setResult(Event.Result.DENY);
        }
    }

    /**
     * Lowest priority, so event.getAmount() is the damage after other listeners have changed it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerDamageFinal(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof Player player) || player.m_9236_().f_46443_) {
            return;
        }

        UUID id = player.m_20148_();
        // Without a snapshot, the current health capped at 20 stands in for the remembered value.
        float rememberedHealth = LAST_LEGIT_PLAYER_HEALTH.getOrDefault(id, Math.min(player.m_21223_(), VANILLA_PLAYER_MAX_HEALTH));
        // Uses the lower of current and remembered health, so overheal cannot soak damage: at
        // health 18, snapshot 15 and 4 damage, the base is 15 and the result is 11.
        float healthBeforeDamage = Math.min(Math.min(player.m_21223_(), VANILLA_PLAYER_MAX_HEALTH), rememberedHealth);
        // Damage past zero stores 0, and getHealthRollbackCap ignores a cap that is not above 0.
        float expectedHealthAfterDamage = Math.max(0.0F, healthBeforeDamage - event.getAmount());

        // The cap, a fresh 8-tick timer and the new snapshot all take the same value, so the next
        // sanitize passes roll any overheal back to it.
        RECENT_DAMAGE_HEALTH_CAP.put(id, expectedHealthAfterDamage);
        RECENT_DAMAGE_CAP_TIMER.put(id, RECENT_DAMAGE_CAP_TICKS);
        LAST_LEGIT_PLAYER_HEALTH.put(id, expectedHealthAfterDamage);
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops all three per-player entries so a player who rejoins starts with no stale cap or
        // snapshot.
        UUID id = event.getEntity().m_20148_();
        LAST_LEGIT_PLAYER_HEALTH.remove(id);
        RECENT_DAMAGE_HEALTH_CAP.remove(id);
        RECENT_DAMAGE_CAP_TIMER.remove(id);
    }

    /**
     * The start phase sanitizes without removing effects; the late handler below also runs for
     * this phase.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerTickEarly(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.START) {
            sanitizePlayer(event.player, false);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerTickLate(TickEvent.PlayerTickEvent event) {
        // Runs after other listeners in both phases, and strips effects only at the end phase.
        sanitizePlayer(event.player, event.phase == TickEvent.Phase.END);

        // The timer counts down after this tick's sanitize, so the cap still applies on the tick
        // it expires.
        if (event.phase == TickEvent.Phase.END && !event.player.m_9236_().f_46443_) {
            tickRecentDamageCap(event.player);
        }
    }

    /**
     * Each server tick, non-player JujutsuCraft mobs lose the same two effects
     * isBlockedJujutsuCraftMobEffect denies, which also catches effects added without an
     * Applicable event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingTickLate(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_ || entity instanceof Player || !isJujutsuCraftMob(entity)) {
            return;
        }

        removeIfPresent(entity, MobEffects.f_19600_);
        removeIfPresent(entity, MobEffects.f_19606_);
    }

    /**
     * Checks only the fixed player list; the cooldown and stun rules in shouldBlockEffect are left
     * out.
     */
    public static boolean isBlocked(MobEffect effect) {
        return isBlockedPlayerEffect(effect);
    }

    /**
     * Returns true for "effect give @s ..." commands that grant strength, resistance,
     * health boost or speed, so passive buffs applied through commands can be blocked
     * in addition to those stopped at MobEffectEvent.
     */
    public static boolean shouldBlockJujutsuCraftPassiveCommand(String command) {
        // A null command is never blocked.
        if (command == null) {
            return false;
        }

        // Trimming and lower-casing first means "Effect Give @s Minecraft:Speed 10" still matches;
        // any target other than @s does not.
        String normalized = command.trim().toLowerCase(Locale.ROOT);
        if (!normalized.startsWith("effect give @s ")) {
            return false;
        }

        // Each name must have a space on both sides. "effect give @s minecraft:speed 30 1"
        // matches, but a bare "effect give @s minecraft:speed" does not once it is trimmed, and "
        // speed " never matches inside "minecraft:speed".
        return normalized.contains(" minecraft:strength ")
            || normalized.contains(" strength ")
            || normalized.contains(" minecraft:resistance ")
            || normalized.contains(" resistance ")
            || normalized.contains(" minecraft:health_boost ")
            || normalized.contains(" health_boost ")
            || normalized.contains(" minecraft:speed ")
            || normalized.contains(" speed ");
    }

    /**
     * Logs at debug level at most once every 5000 ms across all callers; blocked commands in
     * between are dropped from the log.
     */
    public static void noteBlockedJujutsuCraftPassiveCommand(String command) {
        if (!LOG_BLOCKED_JJC_PASSIVE_COMMANDS) {
            return;
        }

        long now = System.currentTimeMillis();
        if (now - lastBlockedJjcPassiveCommandLogMs >= 5000L) {
            lastBlockedJjcPassiveCommandLogMs = now;
            JJCEffectSuppressor.LOGGER.debug("Blocked JujutsuCraft passive buff command: {}", command);
        }
    }

    /**
     * Blocks server-side health increases made directly by JJC's
     * PlayerPhysicalAbilityProcedure, which bypass MobEffectEvent. The caller is
     * detected from the current stack trace; when found, the player's health is rolled
     * back to the last legitimate value and true is returned.
     */
    public static boolean shouldBlockJujutsuCraftPassiveSetHealth(LivingEntity entity, float newHealth) {
        // Only players on the server side are checked; any other entity's health change is
        // allowed.
        if (!(entity instanceof Player player) || player.m_9236_().f_46443_) {
            return false;
        }

        // If m_150109_() returns null, the change goes through.
        if (player.m_150109_() == null) {
            return false;
        }

        // A player at zero health or below is never blocked.
        if (player.m_21223_() <= 0.0F) {
            return false;
        }

        // Only increases are checked; equal or lower values pass without a stack walk.
        if (newHealth <= player.m_21223_()) {
            return false;
        }

        // Walks the whole current stack on every server-side health increase and matches the
        // caller by exact class name.
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            if ("net.mcreator.jujutsucraft.procedures.PlayerPhysicalAbilityProcedure".equals(element.getClassName())) {
                // Lowers health to the rollback cap before returning true, which tells the caller
                // to skip its own set.
                rollbackIllegalHealthIncrease(player);
                return true;
            }
        }
        return false;
    }

    public static boolean shouldBlockEffect(LivingEntity entity, MobEffect effect) {
        // A null effect is never blocked.
        if (effect == null) {
            return false;
        }

        if (entity instanceof Player player) {
            // A player is blocked from the fixed list, the shared cooldowns unless allowed, and
            // f_19613_ while CombatController requests it.
            boolean sharedJjcCooldown = isJujutsuCraftSharedCooldownEffect(effect);
            // Shared JJC cooldown effects stay blocked unless the combat controller
            // currently allows the native domain cooldown for this player.
            if (sharedJjcCooldown && CombatController.shouldAllowNativeDomainCooldownEffect(player)) {
                sharedJjcCooldown = false;
            }
            return isBlockedPlayerEffect(effect)
                || sharedJjcCooldown
                // Stun Weakness is blocked whenever the combat controller asks for it.
                || (effect == MobEffects.f_19613_ && CombatController.shouldBlockPlayerStunWeakness(player));
        }

        // Other entities are blocked only if they are JujutsuCraft mobs and the effect is one of
        // two.
        return isJujutsuCraftMob(entity) && isBlockedJujutsuCraftMobEffect(effect);
    }

    private static boolean isJujutsuCraftSharedCooldownEffect(MobEffect effect) {
        // An unregistered effect has no id and is not treated as a shared cooldown.
        ResourceLocation id = BuiltInRegistries.f_256974_.m_7981_(effect);
        return id != null && JJC_SHARED_COOLDOWN_EFFECT_IDS.contains(id.toString());
    }

    /**
     * These four are denied to every player; sanitizePlayer strips the first three directly and
     * handles f_19616_ separately so its removal can trigger a health rollback.
     */
    private static boolean isBlockedPlayerEffect(MobEffect effect) {
        return effect == MobEffects.f_19600_
            || effect == MobEffects.f_19606_
            || effect == MobEffects.f_19596_
            || effect == MobEffects.f_19616_;
    }

    /**
     * The subset denied to, and stripped from, JujutsuCraft mobs.
     */
    private static boolean isBlockedJujutsuCraftMobEffect(MobEffect effect) {
        return effect == MobEffects.f_19600_
            || effect == MobEffects.f_19606_;
    }

    private static boolean isJujutsuCraftMob(LivingEntity entity) {
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        // An entity type with no registry id is not a JujutsuCraft mob.
        if (id == null) {
            return false;
        }

        return JJC_ENTITY_NAMESPACES.contains(id.m_135827_()) || EXTRA_JJC_MOB_ENTITY_IDS.contains(id.toString());
    }

    /**
     * Returns true only when the effect was present and removed, so callers can react to an actual
     * removal.
     */
    private static boolean removeIfPresent(LivingEntity entity, MobEffect effect) {
        if (entity.m_21023_(effect)) {
            entity.m_21195_(effect);
            return true;
        }

        return false;
    }

    private static void sanitizePlayer(Player player, boolean removeEffects) {
        // Rolls back before touching attributes when a boost signal or an active damage cap is
        // already present.
        boolean illegalHealthBoostState = isIllegalHealthBoostState(player) || hasRecentDamageCap(player);
        if (illegalHealthBoostState) {
            rollbackIllegalHealthIncrease(player);
        }

        // Reset armor, toughness, max health and attack stats to vanilla values.
        clampBlockedStats(player);

        // Effects are removed only on the server and only when the end-phase caller asks.
        if (removeEffects && !player.m_9236_().f_46443_) {
            removeIfPresent(player, MobEffects.f_19600_);
            removeIfPresent(player, MobEffects.f_19606_);
            removeIfPresent(player, MobEffects.f_19596_);

            // Also remove stun Weakness that was already applied before this tick;
            // shouldBlockEffect() only stops future applications.
            if (CombatController.shouldBlockPlayerStunWeakness(player)) {
                removeIfPresent(player, MobEffects.f_19613_);
            }

            // Removing f_19616_ marks the state as illegal, so the final step rolls health back
            // instead of just clamping it.
            if (removeIfPresent(player, MobEffects.f_19616_)) {
                illegalHealthBoostState = true;
            }
        }

        // Checks again after the stat reset and removals; with no signal and no cap, health is
        // only clamped to max health, otherwise it is rolled back to the remembered cap.
        if (!illegalHealthBoostState && !isIllegalHealthBoostState(player) && !hasRecentDamageCap(player)) {
            clampHealth(player);
        } else {
            rollbackIllegalHealthIncrease(player);
        }

        // Taken last, so the stored value reflects the corrections made above.
        updateLegitHealthSnapshot(player);
    }

    /**
     * Armor and toughness bases drop to 0 whenever non-zero; max health and attack damage are only
     * lowered; attack speed is reset to 4.0 from either side once it is off by more than 0.001, so
     * 3.9995 stays and 3.5 becomes 4.0.
     */
    private static void clampBlockedStats(Player player) {
        AttributeInstance armor = player.m_21051_(Attributes.f_22284_);
        if (armor != null && armor.m_22115_() != 0.0D) {
            armor.m_22100_(0.0D);
        }

        AttributeInstance toughness = player.m_21051_(Attributes.f_22285_);
        if (toughness != null && toughness.m_22115_() != 0.0D) {
            toughness.m_22100_(0.0D);
        }

        AttributeInstance maxHealth = player.m_21051_(Attributes.f_22276_);
        if (maxHealth != null && maxHealth.m_22115_() > VANILLA_PLAYER_MAX_HEALTH) {
            maxHealth.m_22100_(VANILLA_PLAYER_MAX_HEALTH);
        }

        AttributeInstance attackDamage = player.m_21051_(Attributes.f_22281_);
        if (attackDamage != null && attackDamage.m_22115_() > VANILLA_PLAYER_BASE_ATTACK_DAMAGE) {
            attackDamage.m_22100_(VANILLA_PLAYER_BASE_ATTACK_DAMAGE);
        }

        AttributeInstance attackSpeed = player.m_21051_(Attributes.f_22283_);
        if (attackSpeed != null && Math.abs(attackSpeed.m_22115_() - VANILLA_PLAYER_BASE_ATTACK_SPEED) > 1.0E-3D) {
            attackSpeed.m_22100_(VANILLA_PLAYER_BASE_ATTACK_SPEED);
        }
    }

    /**
     * Any one of three signals counts: f_19616_ present, a max-health base above 20, or m_21233_,
     * the max health clampHealth uses, above 20.
     */
    private static boolean isIllegalHealthBoostState(Player player) {
        AttributeInstance maxHealth = player.m_21051_(Attributes.f_22276_);
        boolean baseMaxHealthTooHigh = maxHealth != null && maxHealth.m_22115_() > VANILLA_PLAYER_MAX_HEALTH;
        return player.m_21023_(MobEffects.f_19616_)
            || baseMaxHealthTooHigh
            || player.m_21233_() > VANILLA_PLAYER_MAX_HEALTH;
    }

    /**
     * Only ever lowers health: first to the remembered cap, then to the max-health limit.
     */
    private static void rollbackIllegalHealthIncrease(Player player) {
        float rollbackCap = getHealthRollbackCap(player);

        if (player.m_21223_() > rollbackCap) {
            player.m_21153_(rollbackCap);
        }

        clampHealth(player);
    }

    private static float getHealthRollbackCap(Player player) {
        UUID id = player.m_20148_();
        // With no snapshot, current health capped at 20 is used.
        float remembered = LAST_LEGIT_PLAYER_HEALTH.getOrDefault(id, Math.min(player.m_21223_(), VANILLA_PLAYER_MAX_HEALTH));
        // A snapshot of 0 or below, such as one left by lethal damage, falls back to current
        // health capped at 20.
        if (remembered <= 0.0F) {
            remembered = Math.min(player.m_21223_(), VANILLA_PLAYER_MAX_HEALTH);
        }

        float cap = Math.min(remembered, VANILLA_PLAYER_MAX_HEALTH);

        Float recentDamageCap = RECENT_DAMAGE_HEALTH_CAP.get(id);
        // A damage cap counts only while it is above 0 and its timer runs; with snapshot 14, cap 9
        // and timer 3, a player at 16 is set to 9.
        if (recentDamageCap != null && recentDamageCap > 0.0F && RECENT_DAMAGE_CAP_TIMER.getOrDefault(id, 0) > 0) {
            cap = Math.min(cap, recentDamageCap);
        }

        // Never below 1, so a snapshot of 0.5 gives a cap of 1.0 and rollback cannot lower health
        // below 1.
        return Math.max(1.0F, cap);
    }

    /**
     * Drops any per-UUID health bookkeeping for this player.
     * Called on death, respawn, and player clone (e.g. returning from the End portal)
     * so an in-progress JJC overheal or a stale recent-damage cap never survives
     * past the event that should have erased it.
     */
    public static void clearHealthMemory(UUID id) {
        // A null id is ignored.
        if (id == null) {
            return;
        }
        LAST_LEGIT_PLAYER_HEALTH.remove(id);
        RECENT_DAMAGE_HEALTH_CAP.remove(id);
        RECENT_DAMAGE_CAP_TIMER.remove(id);
    }

    @SubscribeEvent
    public static void onPlayerDeathClearHealthMemory(LivingDeathEvent event) {
        // Non-player deaths keep nothing here, so only players are cleared.
        if (event.getEntity() instanceof Player player) {
            clearHealthMemory(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onPlayerRespawnClearHealthMemory(PlayerEvent.PlayerRespawnEvent event) {
        clearHealthMemory(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onPlayerCloneClearHealthMemory(PlayerEvent.Clone event) {
        // The new player's entries are cleared first.
        clearHealthMemory(event.getEntity().m_20148_());
        // The original entity may still exist briefly during this broadcast;
        // clear its bookkeeping too so the old UUID slot resets.
        if (event.getOriginal() != null) {
            clearHealthMemory(event.getOriginal().m_20148_());
        }
    }

    private static boolean hasRecentDamageCap(Player player) {
        // True while the countdown has ticks left.
        return RECENT_DAMAGE_CAP_TIMER.getOrDefault(player.m_20148_(), 0) > 0;
    }

    private static void tickRecentDamageCap(Player player) {
        UUID id = player.m_20148_();
        int ticks = RECENT_DAMAGE_CAP_TIMER.getOrDefault(id, 0);
        // A value of 1 or less, or no entry, clears both the timer and its cap; 8 becomes 7 on the
        // first end tick after damage.
        if (ticks <= 1) {
            RECENT_DAMAGE_CAP_TIMER.remove(id);
            RECENT_DAMAGE_HEALTH_CAP.remove(id);
        } else {
            RECENT_DAMAGE_CAP_TIMER.put(id, ticks - 1);
        }
    }

    private static void updateLegitHealthSnapshot(Player player) {
        // The client side keeps no snapshot, so only server health is recorded.
        if (player.m_9236_().f_46443_) {
            return;
        }

        // Store only legal health. If the player is currently over-hearted because of a hidden
        // JJC boost state, we intentionally do not update the snapshot above the vanilla cap.
        LAST_LEGIT_PLAYER_HEALTH.put(player.m_20148_(), Math.min(player.m_21223_(), VANILLA_PLAYER_MAX_HEALTH));
    }

    private static void clampHealth(Player player) {
        // Uses the lower of max health and 20; a player at 22 with max health 24 is set to 20.
        float max = Math.min(player.m_21233_(), VANILLA_PLAYER_MAX_HEALTH);
        if (player.m_21223_() > max) {
            player.m_21153_(max);
        }
    }
}
