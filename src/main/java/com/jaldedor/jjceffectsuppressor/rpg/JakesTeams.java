/*
 * Keeps persistent player teams, managed through the /jakesteams command, and uses them to stop
 * summoned creatures from targeting, attacking or damaging their owner's allies. The command
 * handlers read and change one TeamData kept in the server's saved data through data(), and mark
 * it dirty after every change. The combat event handlers first decide whether the attacker is a
 * protected summon. They then resolve its owner from persistent-data keys, a tame owner, reflected
 * methods or fields, or the nearest player whose technique base matches, and compare owners with
 * sameTeam. Resolved owners are stamped under OWNER_UUID_TAG, which explicitOwnerUuid checks
 * before any other key, and a tick handler lets some summons heal the owner's nearby teammates.
 */
package com.jaldedor.jjceffectsuppressor.rpg;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Holds only static event handlers, command handlers and helpers, plus the nested saved-data
 * types, so it is never instantiated.
 */
public final class JakesTeams {
    /**
     * Key this code writes resolved owners to, stored as a UUID value. onEntityJoinLevel removes
     * it from unowned summons, and explicitOwnerUuid reads it first unless told to skip it.
     */
    private static final String OWNER_UUID_TAG = "jjces_jakesteams_owner_uuid";
    /**
     * Name under which the team data is saved and loaded. Changing it makes existing saved teams
     * unreachable.
     */
    private static final String DATA_NAME = "jjces_jakes_teams";
    /**
     * Technique base returned for curse candidates by preferredTechniqueBaseForSummon. It is the
     * only value that selects the larger inference radius in ownerInferRadius.
     */
    private static final int CSM_BASE = 1800;
    /**
     * Search radius used for owner inference by default. inferNearbyOwner clamps it to the 8 to 96
     * range.
     */
    private static final double DEFAULT_OWNER_INFER_RADIUS = 36.0D;
    /**
     * Larger search radius used when the preferred technique base equals CSM_BASE.
     */
    private static final double GETO_CURSE_OWNER_INFER_RADIUS = 64.0D;
    /**
     * Horizontal reach of the healing box around a support summon. The vertical reach is fixed at
     * 4 blocks in onLivingTick.
     */
    private static final double RCT_TEAM_SUPPORT_RADIUS = 9.0D;
    /**
     * The healing pulse runs only on ticks where the entity's tick count is a multiple of this
     * value.
     */
    private static final int RCT_TEAM_SUPPORT_INTERVAL_TICKS = 20;
    /**
     * Amount of health given to each eligible teammate per pulse.
     */
    private static final float RCT_TEAM_SUPPORT_HEAL = 1.0F;
    // Persistent-data keys that may hold a summon's owner, checked in order.
    private static final String[] OWNER_UUID_KEYS = {
            OWNER_UUID_TAG, "OWNER_UUID", "Owner", "owner", "OwnerUUID", "ownerUUID", "owner_uuid", "OwnerId", "ownerId", "owner_id",
            "Summoner", "summoner", "SummonerUUID", "summonerUUID", "Caster", "caster", "CasterUUID", "casterUUID",
            "Player", "player", "PlayerUUID", "playerUUID", "Master", "master", "MasterUUID", "masterUUID",
            "User", "user", "UserUUID", "userUUID", "Tamer", "tamer", "TamerUUID", "tamerUUID",
            "Controller", "controller", "ControllerUUID", "controllerUUID", "Manipulator", "manipulator", "ManipulatorUUID", "manipulatorUUID",
            "Geto", "geto", "GetoUUID", "getoUUID", "Absorber", "absorber", "AbsorberUUID", "absorberUUID",
            "jjc_owner", "JJC_OWNER", "JujutsuOwner", "jujutsuOwner", "JujutsuUser", "jujutsuUser", "JujutsuUserUUID", "jujutsuUserUUID"
    };

    /**
     * Private so the class cannot be instantiated.
     */
    private JakesTeams() {
    }


    /**
     * Builds the whole /jakesteams tree. The bare command and the info branch both show team info.
     * The create branch uses a greedy string, so the team name may contain spaces. Every executing
     * branch acts on the player who ran the command and returns 1.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(
                Commands.m_82127_("jakesteams")
                        .executes(ctx -> { info(ctx.getSource().m_81375_()); return 1; })
                        .then(Commands.m_82127_("create").then(Commands.m_82129_("name", StringArgumentType.greedyString())
                                .executes(ctx -> { create(ctx.getSource().m_81375_(), StringArgumentType.getString(ctx, "name")); return 1; })))
                        .then(Commands.m_82127_("invite").then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> { invite(ctx.getSource().m_81375_(), EntityArgument.m_91474_(ctx, "player")); return 1; })))
                        .then(Commands.m_82127_("accept").executes(ctx -> { accept(ctx.getSource().m_81375_()); return 1; }))
                        .then(Commands.m_82127_("leave").executes(ctx -> { leave(ctx.getSource().m_81375_()); return 1; }))
                        .then(Commands.m_82127_("disband").executes(ctx -> { disband(ctx.getSource().m_81375_()); return 1; }))
                        .then(Commands.m_82127_("kick").then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> { kick(ctx.getSource().m_81375_(), EntityArgument.m_91474_(ctx, "player")); return 1; })))
                        .then(Commands.m_82127_("info").executes(ctx -> { info(ctx.getSource().m_81375_()); return 1; }))
                        .then(Commands.m_82127_("help").executes(ctx -> { help(ctx.getSource()); return 1; }))
        );
    }

    /**
     * A null server gets a fresh, unsaved TeamData, so any change made to it is lost. Otherwise
     * the saved instance is loaded or created under DATA_NAME, and the same object comes back on
     * each call, which is why mutating it in place persists.
     */
    private static TeamData data(MinecraftServer server) {
        if (server == null) return new TeamData();
        return server.m_129783_().m_8895_().m_164861_(TeamData::load, TeamData::new, DATA_NAME);
    }

    /**
     * Creates a team with a random id. The owner becomes both its first member and its mapped
     * player, and the data is marked dirty so it will be saved.
     */
    private static void create(ServerPlayer owner, String name) {
        TeamData data = data(owner.f_8924_);
        // A player may belong to only one team, so creating a second one is refused.
        if (data.teamOf(owner.m_20148_()) != null) {
            owner.m_213846_(Component.m_237113_("You are already in a Jake's Team. Use /jakesteams leave first."));
            return;
        }
        // A blank name falls back to the owner's display name plus "'s Team". Otherwise
        // surrounding spaces are trimmed, so "  Alpha " becomes "Alpha".
        String clean = name == null || name.isBlank() ? owner.m_7755_().getString() + "'s Team" : name.trim();
        Team team = new Team(UUID.randomUUID(), owner.m_20148_(), clean);
        team.members.add(owner.m_20148_());
        data.teams.put(team.id, team);
        data.playerToTeam.put(owner.m_20148_(), team.id);
        data.m_77762_();
        owner.m_213846_(Component.m_237113_("Created Jake's Team: " + team.name));
        owner.m_213846_(Component.m_237113_("Summons owned by team members will no longer target or damage teammates."));
    }

    /**
     * Records a pending invite keyed by the invited player. A newer invite to the same player
     * replaces any older one from another team.
     */
    private static void invite(ServerPlayer owner, ServerPlayer target) {
        TeamData data = data(owner.f_8924_);
        Team team = data.teamOf(owner.m_20148_());
        if (team == null) {
            owner.m_213846_(Component.m_237113_("Create a Jake's Team first with /jakesteams create <name>."));
            return;
        }
        // Only the owner may invite. Members can see the team but cannot grow it.
        if (!team.owner.equals(owner.m_20148_())) {
            owner.m_213846_(Component.m_237113_("Only the Jake's Team owner can invite players."));
            return;
        }
        // Also rejects self-invites, because the owner is always already in a team.
        if (data.teamOf(target.m_20148_()) != null) {
            owner.m_213846_(Component.m_237113_(target.m_7755_().getString() + " is already in a Jake's Team."));
            return;
        }
        data.invites.put(target.m_20148_(), team.id);
        data.m_77762_();
        owner.m_213846_(Component.m_237113_("Invited " + target.m_7755_().getString() + " to " + team.name + "."));
        target.m_213846_(Component.m_237113_(owner.m_7755_().getString() + " invited you to Jake's Team '" + team.name + "'. Use /jakesteams accept."));
    }

    /**
     * Turns the player's pending invite into membership, adding them to both the member set and
     * the player-to-team map.
     */
    private static void accept(ServerPlayer player) {
        TeamData data = data(player.f_8924_);
        if (data.teamOf(player.m_20148_()) != null) {
            player.m_213846_(Component.m_237113_("You are already in a Jake's Team. Use /jakesteams leave first."));
            return;
        }
        // The invite is removed before it is checked, so it is used up even when its team no
        // longer exists. That is why the failure branch also marks the data dirty.
        UUID teamId = data.invites.remove(player.m_20148_());
        Team team = teamId == null ? null : data.teams.get(teamId);
        if (team == null) {
            player.m_213846_(Component.m_237113_("You do not have a valid Jake's Team invite."));
            data.m_77762_();
            return;
        }
        team.members.add(player.m_20148_());
        data.playerToTeam.put(player.m_20148_(), team.id);
        data.m_77762_();
        // The joiner is added before the broadcast, so they receive the join message too.
        broadcast(player.f_8924_, team, player.m_7755_().getString() + " joined Jake's Team '" + team.name + "'.");
    }

    /**
     * Removes a member from the team. If the owner leaves, the whole team is disbanded instead.
     */
    private static void leave(ServerPlayer player) {
        TeamData data = data(player.f_8924_);
        Team team = data.teamOf(player.m_20148_());
        if (team == null) {
            player.m_213846_(Component.m_237113_("You are not in a Jake's Team."));
            return;
        }
        // The team cannot outlive its owner, so an owner's leave is routed to disband.
        if (team.owner.equals(player.m_20148_())) {
            disband(player);
            return;
        }
        team.members.remove(player.m_20148_());
        data.playerToTeam.remove(player.m_20148_());
        data.invites.remove(player.m_20148_());
        data.m_77762_();
        // The broadcast runs after removal, so only the remaining members are told. The player who
        // left gets no message.
        broadcast(player.f_8924_, team, player.m_7755_().getString() + " left Jake's Team '" + team.name + "'." );
    }

    /**
     * Owner-only removal of another member. Self-kick is refused and points to disband or leave.
     */
    private static void kick(ServerPlayer owner, ServerPlayer target) {
        TeamData data = data(owner.f_8924_);
        Team team = data.teamOf(owner.m_20148_());
        if (team == null) {
            owner.m_213846_(Component.m_237113_("You are not in a Jake's Team."));
            return;
        }
        if (!team.owner.equals(owner.m_20148_())) {
            owner.m_213846_(Component.m_237113_("Only the Jake's Team owner can kick members."));
            return;
        }
        if (owner.m_20148_().equals(target.m_20148_())) {
            owner.m_213846_(Component.m_237113_("Use /jakesteams disband or /jakesteams leave to remove yourself."));
            return;
        }
        // The return value of remove doubles as the membership check: false means the target was
        // not in this team and nothing changed.
        if (!team.members.remove(target.m_20148_())) {
            owner.m_213846_(Component.m_237113_(target.m_7755_().getString() + " is not in your Jake's Team."));
            return;
        }
        data.playerToTeam.remove(target.m_20148_());
        data.invites.remove(target.m_20148_());
        data.m_77762_();
        // The kicked player is messaged directly, because they are no longer in the member set
        // when the broadcast runs.
        target.m_213846_(Component.m_237113_("You were removed from Jake's Team '" + team.name + "'."));
        broadcast(owner.f_8924_, team, target.m_7755_().getString() + " was removed from Jake's Team '" + team.name + "'.");
    }

    /**
     * Deletes the caller's team. Only the owner may do this.
     */
    private static void disband(ServerPlayer player) {
        TeamData data = data(player.f_8924_);
        Team team = data.teamOf(player.m_20148_());
        if (team == null) {
            player.m_213846_(Component.m_237113_("You are not in a Jake's Team."));
            return;
        }
        if (!team.owner.equals(player.m_20148_())) {
            player.m_213846_(Component.m_237113_("Only the Jake's Team owner can disband it. Use /jakesteams leave instead."));
            return;
        }
        // The broadcast happens before the mappings are cleared, so every online member still
        // receives the notice.
        broadcast(player.f_8924_, team, "Jake's Team '" + team.name + "' was disbanded.");
        // Iterates a copy of the member set. The Team object keeps its members but is no longer
        // reachable once it is dropped from the teams map.
        for (UUID member : new ArrayList<>(team.members)) {
            data.playerToTeam.remove(member);
            data.invites.remove(member);
        }
        // Invites that other players still hold for this team stay in the invites map. accept
        // treats them as invalid because the team lookup then returns null.
        data.teams.remove(team.id);
        data.m_77762_();
    }

    /**
     * Shows the caller's team, marks the owner, and lists every member in insertion order.
     */
    private static void info(ServerPlayer player) {
        TeamData data = data(player.f_8924_);
        Team team = data.teamOf(player.m_20148_());
        if (team == null) {
            player.m_213846_(Component.m_237113_("Jake's Team: none"));
            player.m_213846_(Component.m_237113_("Use /jakesteams create <name>, /jakesteams invite <player>, /jakesteams accept."));
            return;
        }
        player.m_213846_(Component.m_237113_("Jake's Team: " + team.name + (team.owner.equals(player.m_20148_()) ? " [Owner]" : "")));
        player.m_213846_(Component.m_237113_("Summon friendly-fire protection: ON"));
        for (UUID id : team.members) {
            // Only online members can be looked up by UUID. Offline members are listed by their
            // raw UUID string instead.
            ServerPlayer online = player.f_8924_.m_6846_().m_11259_(id);
            String name = online == null ? id.toString() : online.m_7755_().getString();
            String suffix = team.owner.equals(id) ? " [Owner]" : "";
            player.m_213846_(Component.m_237113_("- " + name + suffix));
        }
    }

    /**
     * Prints usage and a one-line description to whoever ran the command. The player is not
     * required, so this branch also works from the console.
     */
    private static void help(CommandSourceStack source) {
        source.m_288197_(() -> Component.m_237113_("/jakesteams create <name> | invite <player> | accept | leave | disband | kick <player> | info"), false);
        source.m_288197_(() -> Component.m_237113_("Jake's Teams prevent your JJC summons from targeting or damaging teammates."), false);
    }

    /**
     * Sends a message to the team's online members only. Offline members are skipped silently.
     */
    private static void broadcast(MinecraftServer server, Team team, String message) {
        if (server == null || team == null) return;
        // Works over a copy of the member set.
        for (UUID member : new ArrayList<>(team.members)) {
            ServerPlayer player = server.m_6846_().m_11259_(member);
            if (player != null) {
                player.m_213846_(Component.m_237113_(message));
            }
        }
    }

    /**
     * Treats two players as allies if they are the same UUID, if either external party check
     * reports true, or if both map to the same team id here. Example: if A and B both map to team
     * T the result is true; if B has no team, teamB is null and the result is false.
     */
    public static boolean sameTeam(MinecraftServer server, UUID first, UUID second) {
        // Any null input means not allied, so friendly-fire blocking is never triggered by missing
        // data.
        if (server == null || first == null || second == null) return false;
        if (first.equals(second)) return true;
        if (SolsPartyBridge.sameParty(first, second)) return true;
        if (PartyManager.sameParty(server, first, second)) return true;
        TeamData data = data(server);
        UUID teamA = data.playerToTeam.get(first);
        UUID teamB = data.playerToTeam.get(second);
        return teamA != null && teamA.equals(teamB);
    }


    /**
     * Stamps an owner on a jujutsucraft living summon when it enters a server level. Ten Shadows
     * entities are skipped here because their owner is read from "OWNER_UUID" elsewhere.
     */
    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Entity entity = event.getEntity();
        if (!(entity instanceof LivingEntity living)) return;
        if (!isJujutsuCraftEntity(entity)) return;
        if (!isLikelySummon(entity)) return;
        if (isJjcShikigamiEntity(entity)) return;
        boolean jjcOwned = hasJjcOwnedSummonTag(entity);
        // Passing true skips OWNER_UUID_TAG itself, so a stamp left behind earlier is not mistaken
        // for a real owner source.
        UUID nativeOwner = explicitOwnerUuid(entity, level.m_7654_(), true);
        // Without the Shikigami flag and without a real owner, the entity is treated as unowned.
        if (!jjcOwned && nativeOwner == null) {
            // Drop a stale owner stamp on unowned entities.
            entity.getPersistentData().m_128473_(OWNER_UUID_TAG);
            return;
        }
        // A real owner found through any other key, the tame owner or reflection is copied into
        // the stamp, so later lookups find it first.
        if (nativeOwner != null) {
            entity.getPersistentData().m_128362_(OWNER_UUID_TAG, nativeOwner);
            return;
        }
        // Only Shikigami-flagged entities with no native owner get here. Their owner is guessed
        // from nearby players using the matching technique, and nothing is stamped if no such
        // player is found.
        int preferredTechniqueBase = preferredTechniqueBaseForSummon(entity);
        if (preferredTechniqueBase <= 0) return;
        ServerPlayer owner = inferNearbyOwner(living, preferredTechniqueBase, null, ownerInferRadius(preferredTechniqueBase));
        if (owner != null) {
            entity.getPersistentData().m_128362_(OWNER_UUID_TAG, owner.m_20148_());
        }
    }

    /**
     * Blocks an allied summon from picking a teammate as its new target. It both nulls the event's
     * target and clears the mob's current target, so an older lock on that teammate is dropped
     * too.
     */
    @SubscribeEvent
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        LivingEntity target = event.getNewTarget();
        if (target == null) return;
        LivingEntity attacker = event.getEntity();
        if (shouldBlockSummonFriendlyFire(attacker, target)) {
            event.setNewTarget(null);
            if (attacker instanceof Mob mob) mob.m_6710_(null);
        }
    }

    /**
     * Cancels the whole attack when the responsible attacker is a summon allied with the victim,
     * and drops the mob's lock on that victim.
     */
    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        LivingEntity victim = event.getEntity();
        Entity attacker = responsibleAttacker(event.getSource());
        if (shouldBlockSummonFriendlyFire(attacker, victim)) {
            event.setCanceled(true);
            clearTargetIfMob(attacker, victim);
        }
    }

    /**
     * Second guard at the damage stage. setCanceled is called only when the event reports it is
     * cancelable, and the amount is always set to zero, so even an uncancelled hurt deals no
     * damage.
     */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        Entity attacker = responsibleAttacker(event.getSource());
        if (shouldBlockSummonFriendlyFire(attacker, victim)) {
            if (event.isCancelable()) event.setCanceled(true);
            event.setAmount(0.0F);
            clearTargetIfMob(attacker, victim);
        }
    }

    /**
     * Runs for every living entity every tick. The cheap level and summon checks come before the
     * tick modulo and the owner lookup. Example: a support summon with tick count 40 heals (40 %
     * 20 == 0), while at 41 it returns early.
     */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity living = event.getEntity();
        if (!(living.m_9236_() instanceof ServerLevel level)) return;
        if (!isRctSupportSummon(living)) return;
        if ((living.f_19797_ % RCT_TEAM_SUPPORT_INTERVAL_TICKS) != 0) return;
        UUID ownerId = summonOwnerUuidForSupport(living, level.m_7654_());
        if (ownerId == null) return;
        // Heal injured teammates of the owner standing near the summon.
        AABB box = living.m_20191_().m_82377_(RCT_TEAM_SUPPORT_RADIUS, 4.0D, RCT_TEAM_SUPPORT_RADIUS);
        for (ServerPlayer teammate : level.m_45976_(ServerPlayer.class, box)) {
            // Dead players and the owner are skipped, so only teammates are healed by this pulse.
            if (teammate.m_21224_() || teammate.m_20148_().equals(ownerId)) continue;
            if (!sameTeam(level.m_7654_(), ownerId, teammate.m_20148_())) continue;
            // Players already at or above maximum health are skipped, so the heal is never wasted
            // on them.
            if (teammate.m_21223_() >= teammate.m_21233_()) continue;
            teammate.m_5634_(RCT_TEAM_SUPPORT_HEAL);
        }
    }

    /**
     * Clears the mob's target only if it is locked on this victim, so any other target it had is
     * kept.
     */
    private static void clearTargetIfMob(Entity attacker, LivingEntity victim) {
        if (attacker instanceof Mob mob && mob.m_5448_() == victim) mob.m_6710_(null);
    }

    /**
     * Finds the entity to blame for a damage source. It prefers the causing entity, swapped for
     * its owner when it is a projectile that has one. If there is no causing entity it falls back
     * to the direct entity, handled the same way. It returns null when both are absent.
     */
    private static Entity responsibleAttacker(DamageSource source) {
        if (source == null) return null;
        Entity sourceEntity = source.m_7639_();
        if (sourceEntity instanceof Projectile projectile) {
            Entity owner = projectile.m_19749_();
            if (owner != null) return owner;
        }
        if (sourceEntity != null) return sourceEntity;
        Entity direct = source.m_7640_();
        if (direct instanceof Projectile directProjectile) {
            Entity owner = directProjectile.m_19749_();
            if (owner != null) return owner;
        }
        return direct;
    }

    /**
     * Returns true only when a protected summon hits an ally. Player attackers are never blocked,
     * and victims that are neither players nor protected summons are never shielded. Example: a
     * summon owned by A hitting player B is blocked when A equals B or sameTeam(A, B) holds.
     */
    private static boolean shouldBlockSummonFriendlyFire(Entity attacker, LivingEntity victim) {
        if (attacker == null || victim == null) return false;
        MinecraftServer server = serverFrom(victim);
        if (server == null) return false;
        if (attacker instanceof Player) return false;
        if (!isTeamProtectedSummon(attacker, server)) return false;
        // When the victim is a player, that player is excluded from owner inference, so a victim
        // standing closest cannot be guessed as the owner of the summon hitting them.
        UUID owner = summonOwnerUuid(attacker, server, victim instanceof ServerPlayer sp ? sp : null);
        if (owner == null) return false;
        UUID victimOwner;
        if (victim instanceof ServerPlayer victimPlayer) {
            victimOwner = victimPlayer.m_20148_();
        } else if (isTeamProtectedSummon(victim, server)) {
            victimOwner = summonOwnerUuid(victim, server, null);
        } else {
            return false;
        }
        if (victimOwner == null) return false;
        boolean allied = owner.equals(victimOwner) || sameTeam(server, owner, victimOwner);
        // On an allied result both owners are stamped into persistent data. Later
        // explicitOwnerUuid calls then return them at once instead of inferring again. Players are
        // never stamped.
        if (allied) {
            attacker.getPersistentData().m_128362_(OWNER_UUID_TAG, owner);
            if (!(victim instanceof ServerPlayer)) victim.getPersistentData().m_128362_(OWNER_UUID_TAG, victimOwner);
        }
        return allied;
    }

    /**
     * Counts a Ten Shadows entity as tamed when its "OWNER_UUID" string is non-empty. Any
     * exception reading it means not tamed.
     */
    private static boolean isTamedShikigami(Entity entity) {
        if (entity == null) return false;
        try {
            String owner = entity.getPersistentData().m_128461_("OWNER_UUID");
            return owner != null && !owner.isEmpty();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Delegates to isTamedShikigami with no further check.
     */
    private static boolean hasTamedFriendNum(Entity entity) {
        return isTamedShikigami(entity);
    }

    /**
     * Reads the boolean "Shikigami" flag from persistent data. Any exception counts as false.
     */
    private static boolean hasJjcOwnedSummonTag(Entity entity) {
        if (entity == null) return false;
        try {
            return entity.getPersistentData().m_128471_("Shikigami");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Public read-only probe of isTeamProtectedSummon. It returns false when the entity is not in
     * a server level.
     */
    public static boolean debugIsTeamProtected(Entity entity) {
        MinecraftServer server = serverFrom(entity);
        if (server == null) return false;
        return isTeamProtectedSummon(entity, server);
    }

    /**
     * Ten Shadows entities are protected only when tamed. Any other jujutsucraft entity is
     * protected if it carries the Shikigami flag, has any explicit owner, or looks like a
     * controlled curse. Once an owner has been stamped, the explicit-owner check keeps it
     * protected.
     */
    private static boolean isTeamProtectedSummon(Entity entity, MinecraftServer server) {
        if (entity == null || !isJujutsuCraftEntity(entity)) return false;
        if (isJjcShikigamiEntity(entity)) return hasTamedFriendNum(entity);
        return hasJjcOwnedSummonTag(entity)
                || explicitOwnerUuid(entity, server) != null
                || isGetoControlledCurseCandidate(entity);
    }

    /**
     * Registry paths, within the jujutsucraft namespace, of the entities treated as Ten Shadows
     * shikigami. They are matched exactly, not as substrings.
     */
    private static final Set<String> TEN_SHADOWS_PATHS = Set.of(
            "divine_dog_black", "divine_dog_white", "divine_dog_totality", "nue",
            "great_serpent", "max_elephant", "rabbit_escape", "toad", "toad_2",
            "piercing_ox", "round_deer", "tiger_funeral",
            "merged_beast_agito",
            "eight_handled_sword_divergent_sila_divine_general_mahoraga");

    /**
     * Scans every entity in the player's current level only, looking for a Ten Shadows entity
     * whose "OWNER_UUID" string equals the player's UUID string. The comparison is an exact string
     * match.
     */
    public static boolean playerHasShikigami(ServerPlayer player) {
        if (player == null) return false;
        ServerLevel level = player.m_284548_();
        String id = player.m_20149_();
        for (Entity e : level.m_8583_()) {
            if (!isJjcShikigamiEntity(e)) continue;
            try {
                if (id.equals(e.getPersistentData().m_128461_("OWNER_UUID"))) return true;
            } catch (Exception ignored) {}
        }
        return false;
    }

    /**
     * True only for jujutsucraft entities whose registry path is exactly one of TEN_SHADOWS_PATHS.
     */
    private static boolean isJjcShikigamiEntity(Entity entity) {
        if (entity == null) return false;
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        if (id == null || !"jujutsucraft".equals(id.m_135827_())) return false;
        return TEN_SHADOWS_PATHS.contains(id.m_135815_());
    }

    /**
     * Returns null for entities outside a server level, which makes every caller fall back to its
     * negative result.
     */
    private static MinecraftServer serverFrom(Entity entity) {
        if (entity == null) return null;
        if (entity.m_9236_() instanceof ServerLevel level) return level.m_7654_();
        return null;
    }

    /**
     * Needs a player victim, whose server is used for the lookup and who is excluded from
     * inference. It returns null without a victim.
     */
    private static UUID summonOwnerUuid(Entity summon, ServerPlayer victim) {
        if (victim == null) return null;
        return summonOwnerUuid(summon, victim.f_8924_, victim);
    }

    /**
     * Main owner resolution. Ten Shadows entities use only their "OWNER_UUID" string, parsed as a
     * UUID or an online player name, and are never inferred. Any other summon tries
     * explicitOwnerUuid, then nearby inference, and stamps the inferred owner for later calls.
     */
    private static UUID summonOwnerUuid(Entity summon, MinecraftServer server, ServerPlayer victimToExclude) {
        if (summon == null || server == null) return null;
        if (isJjcShikigamiEntity(summon)) {
            try {
                String owner = summon.getPersistentData().m_128461_("OWNER_UUID");
                if (owner == null || owner.isEmpty()) return null;
                return parseUuidOrName(owner, server);
            } catch (Exception e) { return null; }
        }
        UUID explicit = explicitOwnerUuid(summon, server);
        if (explicit != null) return explicit;
        int preferredTechniqueBase = preferredTechniqueBaseForSummon(summon);
        // A base of -1 means no keyword matched, and non-living entities cannot be inferred, so
        // both cases end without an owner.
        if (preferredTechniqueBase <= 0 || !(summon instanceof LivingEntity living)) return null;
        ServerPlayer owner = inferNearbyOwner(living, preferredTechniqueBase, victimToExclude,
                ownerInferRadius(preferredTechniqueBase));
        if (owner != null) {
            summon.getPersistentData().m_128362_(OWNER_UUID_TAG, owner.m_20148_());
            return owner.m_20148_();
        }
        return null;
    }


    /**
     * Owner lookup for healing. It differs from summonOwnerUuid in two ways: it has no Ten Shadows
     * branch, so such entities go through explicitOwnerUuid, whose keys include "OWNER_UUID"; and
     * no player is excluded from inference.
     */
    private static UUID summonOwnerUuidForSupport(Entity summon, MinecraftServer server) {
        if (summon == null || server == null) return null;
        UUID explicit = explicitOwnerUuid(summon, server);
        if (explicit != null) return explicit;
        int preferredTechniqueBase = preferredTechniqueBaseForSummon(summon);
        if (preferredTechniqueBase <= 0 || !(summon instanceof LivingEntity living)) return null;
        ServerPlayer owner = inferNearbyOwner(living, preferredTechniqueBase, null,
                ownerInferRadius(preferredTechniqueBase));
        if (owner != null) {
            summon.getPersistentData().m_128362_(OWNER_UUID_TAG, owner.m_20148_());
            return owner.m_20148_();
        }
        return null;
    }

    /**
     * Qualifies any jujutsucraft entity whose combined path, class name and display name contain
     * "rika" or "deer" as a healing summon.
     */
    private static boolean isRctSupportSummon(Entity entity) {
        if (entity == null || !isJujutsuCraftEntity(entity)) return false;
        String combined = entityText(entity);
        return combined.contains("rika")
                || combined.contains("round_deer")
                || combined.contains("rounddeer")
                || combined.contains("deer");
    }

    /**
     * Default lookup that includes the OWNER_UUID_TAG stamp.
     */
    private static UUID explicitOwnerUuid(Entity entity, MinecraftServer server) {
        return explicitOwnerUuid(entity, server, false);
    }

    // Looks for an owner in persistent data, then the tame owner, then reflected methods and fields.
    private static UUID explicitOwnerUuid(Entity entity, MinecraftServer server, boolean ignoreAddonStamp) {
        // The persistent data is checked first, then a tame owner, then reflected getter methods,
        // and finally reflected fields. The first non-null result wins.
        if (entity == null) return null;
        CompoundTag tag = entity.getPersistentData();
        // Keys are tried in array order, so an earlier key wins. Each key is read first as a UUID
        // value, then as a string tag (type 8). Example: "owner" holding an online player's name
        // resolves to that player's UUID; if the player is offline the parse gives null and the
        // loop moves on.
        for (String key : OWNER_UUID_KEYS) {
            // Skips the stamp only for the onEntityJoinLevel check.
            if (ignoreAddonStamp && OWNER_UUID_TAG.equals(key)) continue;
            try {
                if (tag.m_128403_(key)) return tag.m_128342_(key);
            } catch (Exception ignored) {}
            try {
                if (!tag.m_128425_(key, 8)) continue;
                UUID parsed = parseUuidOrName(tag.m_128461_(key), server);
                if (parsed != null) return parsed;
            } catch (Exception ignored) {}
        }
        // Tamable animals expose their owner directly. A null owner falls through to the
        // reflection steps.
        if (entity instanceof TamableAnimal tame) {
            try {
                UUID owner = tame.m_21805_();
                if (owner != null) return owner;
            } catch (Exception ignored) {}
        }
        UUID methodOwner = reflectedOwnerUuid(entity, server);
        if (methodOwner != null) return methodOwner;
        return reflectedOwnerFieldUuid(entity, server);
    }

    /**
     * For each getter name in order, walks from the entity's class up toward Object looking for a
     * declared no-argument method, private ones included. NoSuchMethodException moves on to the
     * superclass. Any other failure stops that name and goes to the next. A getter that returns
     * something not convertible also moves on to the superclass.
     */
    private static UUID reflectedOwnerUuid(Entity entity, MinecraftServer server) {
        String[] methodNames = new String[]{"getOwnerUUID", "getOwnerUuid", "getOwnerId", "getOwner", "getSummoner", "getCaster", "getMaster", "getCreator"};
        for (String name : methodNames) {
            for (Class<?> type = entity.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
                try {
                    Method method = type.getDeclaredMethod(name);
                    method.setAccessible(true);
                    Object value = method.invoke(entity);
                    UUID uuid = uuidFromObject(value, server);
                    if (uuid != null) return uuid;
                } catch (NoSuchMethodException ignored) {
                } catch (Exception ignored) {
                    break;
                }
            }
        }
        return null;
    }

    /**
     * Walks the class hierarchy and reads every declared field whose lowercased name contains
     * owner, summoner, caster or master. The first value that converts to a UUID wins, and read
     * errors skip only that field.
     */
    private static UUID reflectedOwnerFieldUuid(Entity entity, MinecraftServer server) {
        for (Class<?> type = entity.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                String fieldName = field.getName().toLowerCase(Locale.ROOT);
                if (!(fieldName.contains("owner") || fieldName.contains("summoner") || fieldName.contains("caster") || fieldName.contains("master"))) continue;
                try {
                    field.setAccessible(true);
                    Object value = field.get(entity);
                    UUID uuid = uuidFromObject(value, server);
                    if (uuid != null) return uuid;
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Converts a UUID, an entity (its UUID) or a string (UUID text or online name). Any other
     * type, such as an Optional, yields null.
     */
    private static UUID uuidFromObject(Object value, MinecraftServer server) {
        if (value instanceof UUID uuid) return uuid;
        if (value instanceof Entity entity) return entity.m_20148_();
        if (value instanceof String string) return parseUuidOrName(string, server);
        return null;
    }

    // Accepts a UUID string, or falls back to an online player's name.
    private static UUID parseUuidOrName(String raw, MinecraftServer server) {
        // Blank input gives null. Otherwise the trimmed text is tried as UUID text first, so "
        // 123e4567-e89b-12d3-a456-426614174000 " parses once trimmed.
        if (raw == null || raw.isBlank()) return null;
        String trimmed = raw.trim();
        try {
            return UUID.fromString(trimmed);
        } catch (IllegalArgumentException ignored) {
        }
        // The name fallback finds only online players, so a name of an offline player gives null.
        if (server != null) {
            ServerPlayer byName = server.m_6846_().m_11255_(trimmed);
            if (byName != null) return byName.m_20148_();
        }
        return null;
    }

    // Picks the closest nearby player using the matching technique as the likely owner.
    private static ServerPlayer inferNearbyOwner(LivingEntity summon, int preferredTechniqueBase, ServerPlayer victimToExclude, double radius) {
        // Works only in a server level. The owner must be a nearby player whose current technique
        // base matches the one the summon implies.
        if (!(summon.m_9236_() instanceof ServerLevel level)) return null;
        // Keeps the radius between 8 and 96. Example: 36 stays 36, 64 stays 64, 200 becomes 96 and
        // 3 becomes 8.
        double clampedRadius = Math.max(8.0D, Math.min(96.0D, radius));
        // The vertical reach is always 24 blocks, whatever the horizontal radius is.
        AABB box = summon.m_20191_().m_82377_(clampedRadius, 24.0D, clampedRadius);
        ServerPlayer best = null;
        double bestScore = Double.MAX_VALUE;
        for (ServerPlayer player : level.m_45976_(ServerPlayer.class, box)) {
            if (victimToExclude != null && player.m_20148_().equals(victimToExclude.m_20148_())) continue;
            // Players whose RPGController.currentTechniqueBase differs from the preferred base are
            // skipped. A non-positive base would disable this filter, but both callers return
            // before that case.
            if (preferredTechniqueBase > 0 && RPGController.currentTechniqueBase(player) != preferredTechniqueBase) continue;
            double score = player.m_20280_(summon);
            // The smallest distance score wins. On a tie the player seen first is kept, because
            // the comparison is strict.
            if (score < bestScore) { bestScore = score; best = player; }
        }
        return best;
    }

    /**
     * Example: base 1800 gives 64.0, while any other base, such as 600, gives 36.0.
     */
    private static double ownerInferRadius(int preferredTechniqueBase) {
        return preferredTechniqueBase == CSM_BASE ? GETO_CURSE_OWNER_INFER_RADIUS : DEFAULT_OWNER_INFER_RADIUS;
    }

    /**
     * True when the entity type's registry namespace is exactly "jujutsucraft".
     */
    private static boolean isJujutsuCraftEntity(Entity entity) {
        if (entity == null) return false;
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        return id != null && "jujutsucraft".equals(id.m_135827_());
    }

    /**
     * Substring test over entityText, so a keyword may match the registry path, any part of the
     * class name or the display name. Entities matching none of the keywords still qualify if they
     * count as a curse candidate.
     */
    private static boolean isLikelySummon(Entity entity) {
        if (entity == null) return false;
        String combined = entityText(entity);
        return combined.contains("rika") || combined.contains("shikigami") || combined.contains("divine")
                || combined.contains("dog") || combined.contains("nue") || combined.contains("toad")
                || combined.contains("gama") || combined.contains("rabbit") || combined.contains("elephant")
                || combined.contains("serpent") || combined.contains("snake") || combined.contains("deer")
                || combined.contains("ox") || combined.contains("mahoraga") || combined.contains("garuda")
                || combined.contains("judgeman") || combined.contains("cursed_corpse") || combined.contains("cursedcorpse")
                || combined.contains("panda") || combined.contains("dhruv") || combined.contains("moon_dregs")
                || combined.contains("moondregs") || combined.contains("heterocephalus") || combined.contains("glaber")
                || combined.contains("pterosaur") || combined.contains("transfigured") || combined.contains("polymorphic")
                || combined.contains("crow") || combined.contains("bird")
                || isGetoControlledCurseCandidate(entity);
    }


    // Maps a summon to the technique base of the player expected to own it, or -1.
    private static int preferredTechniqueBaseForSummon(Entity entity) {
        // Checks run in a fixed order and the first match decides. Example: text containing both
        // "rika" and "dog" gives 500, and a curse with no earlier keyword reaches the CSM_BASE
        // check.
        String combined = entityText(entity);
        if (combined.contains("rika")) return 500;
        if (combined.contains("garuda")) return 900;
        if (combined.contains("judgeman")) return 2700;
        if (combined.contains("cursed_corpse") || combined.contains("cursedcorpse") || combined.contains("panda")) return 3300;
        if (combined.contains("dhruv") || combined.contains("moon_dregs") || combined.contains("moondregs")
                || combined.contains("heterocephalus") || combined.contains("glaber") || combined.contains("pterosaur")) return 3700;
        if (combined.contains("transfigured") || combined.contains("polymorphic")) return 1500;
        if (combined.contains("crow") || combined.contains("bird")) return 1100;
        if (combined.contains("shikigami") || combined.contains("divine") || combined.contains("dog")
                || combined.contains("nue") || combined.contains("toad") || combined.contains("gama")
                || combined.contains("rabbit") || combined.contains("elephant") || combined.contains("serpent")
                || combined.contains("snake") || combined.contains("deer") || combined.contains("ox")
                || combined.contains("mahoraga")) return 600;
        if (isGetoControlledCurseCandidate(entity)) return CSM_BASE;
        // Callers treat -1, like any value at or below zero, as meaning no owner can be inferred.
        return -1;
    }

    /**
     * Counts a jujutsucraft entity as a controllable curse when it matches a listed curse name.
     * Failing that, it also counts when it merely contains "curse" or "cursed", unless it mentions
     * a cursed tool or cursed technique.
     */
    private static boolean isGetoControlledCurseCandidate(Entity entity) {
        if (entity == null || !isJujutsuCraftEntity(entity)) return false;
        String combined = entityText(entity);
        // The named checks return true before the exclusion test, so a listed name still qualifies
        // even if the text also mentions "cursed_tool".
        if (combined.contains("cursed_spirit") || combined.contains("curse_spirit") || combined.contains("cursespirit")) return true;
        if (combined.contains("finger_bearer") || combined.contains("fingerbearer")) return true;
        if (combined.contains("fly_head") || combined.contains("flyhead")) return true;
        if (combined.contains("smallpox") || combined.contains("kuchisake") || combined.contains("rainbow_dragon") || combined.contains("rainbowdragon")) return true;
        if (combined.contains("tamamo") || combined.contains("grasshopper") || combined.contains("ko_guy") || combined.contains("koguy")) return true;
        // Example: "cursed_technique_x" is rejected, while a path such as "cursed_grade_one" is
        // accepted.
        if (combined.contains("cursed") || combined.contains("curse")) {
            return !combined.contains("cursed_tool") && !combined.contains("cursedtechnique") && !combined.contains("cursed_technique");
        }
        return false;
    }

    // Lowercased registry path, class name and display name, used for keyword matching.
    private static String entityText(Entity entity) {
        // The registry path, the fully qualified class name and the display name are each
        // lowercased, with empty strings for a missing id or name.
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        String path = id == null ? "" : id.m_135815_().toLowerCase(Locale.ROOT);
        String className = entity.getClass().getName().toLowerCase(Locale.ROOT);
        String display = entity.m_7755_() == null ? "" : entity.m_7755_().getString().toLowerCase(Locale.ROOT);
        // Space-separated so keywords are found in any of the three parts. Because the class name
        // includes its package, package names can match keywords as well.
        return path + " " + className + " " + display;
    }


    /**
     * Saved state for all teams. teams is keyed by team id in creation order, playerToTeam maps
     * each member to their team id, and invites maps an invited player to one pending team id.
     * Command handlers keep the maps in step and mark the data dirty after each change.
     */
    public static final class TeamData extends SavedData {
        private final Map<UUID, Team> teams = new LinkedHashMap<>();
        private final Map<UUID, UUID> playerToTeam = new HashMap<>();
        private final Map<UUID, UUID> invites = new HashMap<>();

        /**
         * Resolves a player through both maps. It gives null when the player has no mapping or the
         * mapped team is gone.
         */
        private Team teamOf(UUID player) {
            UUID teamId = playerToTeam.get(player);
            return teamId == null ? null : teams.get(teamId);
        }

        /**
         * Rebuilds the maps from saved tags. A team whose id or owner fails to parse is dropped
         * whole, and a bad member entry is dropped alone. The owner is always mapped, and becomes
         * the only member if no members survive. If a player appears in two teams, the later team
         * wins the mapping.
         */
        public static TeamData load(CompoundTag tag) {
            TeamData data = new TeamData();
            // List type 10 selects compound entries. The members list further down uses type 8 for
            // strings.
            ListTag teamsTag = tag.m_128437_("teams", 10);
            for (int i = 0; i < teamsTag.size(); i++) {
                CompoundTag teamTag = teamsTag.m_128728_(i);
                try {
                    UUID id = UUID.fromString(teamTag.m_128461_("id"));
                    UUID owner = UUID.fromString(teamTag.m_128461_("owner"));
                    String name = teamTag.m_128461_("name");
                    Team team = new Team(id, owner, name == null || name.isBlank() ? "Jake's Team" : name);
                    ListTag members = teamTag.m_128437_("members", 8);
                    for (int m = 0; m < members.size(); m++) {
                        try {
                            UUID member = UUID.fromString(members.m_128778_(m));
                            team.members.add(member);
                            data.playerToTeam.put(member, team.id);
                        } catch (IllegalArgumentException ignored) {}
                    }
                    // Keeps every loaded team non-empty by restoring the owner as its sole member.
                    if (team.members.isEmpty()) team.members.add(owner);
                    data.playerToTeam.put(owner, team.id);
                    data.teams.put(team.id, team);
                } catch (IllegalArgumentException ignored) {}
            }
            ListTag invitesTag = tag.m_128437_("invites", 10);
            for (int i = 0; i < invitesTag.size(); i++) {
                CompoundTag invite = invitesTag.m_128728_(i);
                try {
                    UUID player = UUID.fromString(invite.m_128461_("player"));
                    UUID team = UUID.fromString(invite.m_128461_("team"));
                    // Invites pointing at a team that was not loaded are discarded.
                    if (data.teams.containsKey(team)) data.invites.put(player, team);
                } catch (IllegalArgumentException ignored) {}
            }
            return data;
        }

        /**
         * Writes each team's id, owner, name and members as strings, and each invite as a player
         * and team pair. These are exactly the forms load parses back.
         */
        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            ListTag teamsTag = new ListTag();
            for (Team team : teams.values()) {
                CompoundTag teamTag = new CompoundTag();
                teamTag.m_128359_("id", team.id.toString());
                teamTag.m_128359_("owner", team.owner.toString());
                teamTag.m_128359_("name", team.name);
                ListTag members = new ListTag();
                for (UUID member : team.members) members.add(StringTag.m_129297_(member.toString()));
                teamTag.m_128365_("members", members);
                teamsTag.add(teamTag);
            }
            tag.m_128365_("teams", teamsTag);
            ListTag invitesTag = new ListTag();
            for (Map.Entry<UUID, UUID> entry : invites.entrySet()) {
                CompoundTag invite = new CompoundTag();
                invite.m_128359_("player", entry.getKey().toString());
                invite.m_128359_("team", entry.getValue().toString());
                invitesTag.add(invite);
            }
            tag.m_128365_("invites", invitesTag);
            return tag;
        }
    }

    /**
     * One team. Its id, owner and name are fixed at creation, and only the members set changes.
     * The set is insertion-ordered, so info lists members in join order, and the owner is added to
     * it when the team is created.
     */
    public static final class Team {
        private final UUID id;
        private final UUID owner;
        private final String name;
        private final Set<UUID> members = new LinkedHashSet<>();

        private Team(UUID id, UUID owner, String name) {
            this.id = id;
            this.owner = owner;
            this.name = name;
        }
    }
}
