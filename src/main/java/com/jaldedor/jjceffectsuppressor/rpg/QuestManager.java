/*
 * Runs party quests. A start method picks a random spot around the caller, spawns curse mobs or
 * places a chest there, builds a quest tag and copies it into each online member's persistent data
 * under ROOT. On every server tick only the party leader's copy drives progress: it keeps the
 * quest chunk loaded, marks the quest engaged once a member comes within 96 blocks, and respawns
 * or completes the quest depending on whether the tracked mobs still exist. Other members' copies
 * only compare their partyQuestId with the leader's and delete themselves on a mismatch. The
 * retrieve quest instead ends through turnIn, gated by lastHit, which onHurt refreshes whenever
 * the holder takes damage.
 */
package com.jaldedor.jjceffectsuppressor.rpg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class QuestManager {
    /**
     * Key under which each player's quest compound is stored in their persistent data; every read,
     * write and removal in this class goes through it.
     */
    private static final String ROOT = "jjcrpg_active_quest";
    /**
     * Flags written onto every entity spawned for a quest, plus a second flag for bosses; nothing
     * in this class reads them back.
     */
    private static final String QUEST_SPAWN_TAG = "jjcrpg_quest_spawn";
    private static final String BOSS_TAG = "jjcrpg_boss";
    private static final Random RANDOM = new Random();

    private QuestManager() {
    }

    public static boolean hasQuest(ServerPlayer player) {
        // 10 = compound tag type id
        return player.getPersistentData().m_128425_(ROOT, 10);
    }

    /**
     * When ROOT is absent the compound lookup yields a fresh empty compound rather than null, so
     * callers get a tag with no keys instead of an exception.
     */
    public static CompoundTag quest(ServerPlayer player) {
        return player.getPersistentData().m_128469_(ROOT);
    }

    public static void abandon(ServerPlayer player) {
        // Only the leader releases the forced chunks, because only the leader's copy keeps them
        // loaded each tick. A member abandoning removes just their own copy, while a leader
        // abandoning leaves the members' copies to be dropped by onServerTick.
        if (isOwner(player, quest(player))) releaseQuestChunks(player.m_284548_(), quest(player));
        player.getPersistentData().m_128473_(ROOT);
        player.m_213846_(Component.m_237113_("Abandoned active quest."));
    }

    public static void startSwarm(ServerPlayer player) {
        if (!ensureNoQuest(player)) return;
        ServerLevel level = player.m_284548_();
        int power = PartyManager.partyPower(player);
        BlockPos center = randomNearby(player.m_20183_(), 75, 145);
        // Scales with party power and online party size, for example power 2 with 3 members gives
        // max(4, 4 + 4 + 3) = 11 mobs.
        int targetCount = Math.max(4, 4 + power * 2 + PartyManager.onlineMembers(player).size());
        List<UUID> spawned = new ArrayList<>();
        for (int i = 0; i < targetCount; i++) {
            // Each mob lands within ±6 blocks on X and Z of the centre; spawnCurse then resolves
            // the surface height itself.
            Entity mob = spawnCurse(level, center.m_7918_(RANDOM.nextInt(13) - 6, 0, RANDOM.nextInt(13) - 6), power, false, PartyManager.onlineMembers(player).size());
            if (mob != null) spawned.add(mob.m_20148_());
        }
        // A quest is stored only if at least one mob spawned, so a failure leaves the player free
        // to start another.
        if (spawned.isEmpty()) {
            player.m_213846_(Component.m_237113_("Could not find/spawn any valid JujutsuCraft curse entities."));
            return;
        }
        CompoundTag tag = base("curse_swarm", center, player);
        tag.m_128405_("spawned", spawned.size());
        putMobIds(tag, spawned);
        assignQuestToParty(player, tag);
        notifyParty(player, "Curse Swarm accepted. Coordinates: " + posText(center) + ". Defeat the swarm.");
    }

    public static void startBoss(ServerPlayer player) {
        if (!ensureNoQuest(player)) return;
        ServerLevel level = player.m_284548_();
        // The power floor of 5 matters only for tuneQuestMob's health scaling, since boss mode
        // already selects the top tier in curseTypesForPower.
        int power = Math.max(5, PartyManager.partyPower(player));
        BlockPos center = randomNearby(player.m_20183_(), 95, 180);
        Entity boss = spawnCurse(level, center, power, true, PartyManager.onlineMembers(player).size());
        if (boss == null) {
            player.m_213846_(Component.m_237113_("Could not find a JujutsuCraft curse entity to spawn."));
            return;
        }
        CompoundTag tag = base("boss_hunt", center, player);
        tag.m_128362_("boss", boss.m_20148_());
        assignQuestToParty(player, tag);
        notifyParty(player, "Boss Hunt accepted. Coordinates: " + posText(center) + ". Defeat the enhanced curse.");
    }

    public static void startRetrieve(ServerPlayer player) {
        if (!ensureNoQuest(player)) return;
        ServerLevel level = player.m_284548_();
        int power = PartyManager.partyPower(player);
        BlockPos chestPos = randomNearby(player.m_20183_(), 90, 170);
        // Moves the chest to one block above the surface at that column, since randomNearby keeps
        // the player's own Y level.
        chestPos = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, chestPos).m_7494_();
        level.m_7731_(chestPos, Blocks.f_50087_.m_49966_(), 3);
        BlockEntity be = level.m_7702_(chestPos);
        if (be instanceof ChestBlockEntity chest) {
            ItemStack cursedObject = new ItemStack(Items.f_220224_);
            cursedObject.m_41714_(Component.m_237113_("Sealed Cursed Object"));
            cursedObject.m_41784_().m_128379_("jjcrpg_cursed_object", true);
            // The object goes into a random slot of the freshly placed chest; if the block entity
            // is not a chest, no object is placed but the guards still spawn.
            chest.m_6836_(RANDOM.nextInt(chest.m_6643_()), cursedObject);
        }
        // For example power 2 with 3 members gives 3 + 2 + 3 = 8 guards.
        int count = Math.max(3, 3 + power + PartyManager.onlineMembers(player).size());
        List<UUID> spawned = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Entity mob = spawnCurse(level, chestPos.m_7918_(RANDOM.nextInt(15) - 7, 0, RANDOM.nextInt(15) - 7), power, false, PartyManager.onlineMembers(player).size());
            if (mob != null) spawned.add(mob.m_20148_());
        }
        if (spawned.isEmpty()) {
            player.m_213846_(Component.m_237113_("Could not find/spawn any valid JujutsuCraft curse guards."));
            return;
        }
        CompoundTag tag = base("retrieve_object", chestPos, player);
        tag.m_128379_("retrieved", false);
        // Starting lastHit at the accept time means the 30-second escape window cannot already be
        // satisfied before the player has even reached the chest.
        tag.m_128356_("lastHit", level.m_46467_());
        tag.m_128405_("spawned", spawned.size());
        putMobIds(tag, spawned);
        assignQuestToParty(player, tag);
        notifyParty(player, "Retrieve Cursed Object accepted. Coordinates: " + posText(chestPos) + ". Grab it, then escape combat for 30 seconds.");
    }

    public static void turnIn(ServerPlayer player) {
        if (!hasQuest(player)) {
            player.m_213846_(Component.m_237113_("No active quest."));
            return;
        }
        CompoundTag q = quest(player);
        // Repairs the stored identity fields first, so older tags without partyLeader or
        // partyQuestId still behave as party quests afterwards.
        normalizePartyQuestIdentity(player, q);
        String type = q.m_128461_("type");
        if ("retrieve_object".equals(type)) {
            if (!hasCursedObject(player)) {
                player.m_213846_(Component.m_237113_("You need the Sealed Cursed Object."));
                return;
            }
            long lastHit = q.m_128454_("lastHit");
            long now = player.m_284548_().m_46467_();
            // 600 ticks is 30 seconds at 20 ticks per second. For example, being hit 250 ticks ago
            // leaves (600 − 250) / 20 = 17.5, shown as 18.0 because Math.ceil returns a double.
            if (now - lastHit < 600L) {
                player.m_213846_(Component.m_237113_("Escape combat first: " + Math.ceil((600L - (now - lastHit)) / 20.0) + "s remaining."));
                return;
            }
            removeCursedObject(player);
            // Any member holding the object can turn in, and complete then rewards and clears the
            // whole online party.
            complete(player, 18 + PartyManager.partyPower(player) * 3, 1);
        } else {
            player.m_213846_(Component.m_237113_("This quest completes automatically when its objective is done."));
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick by ignoring the start phase.
        if (event.phase != TickEvent.Phase.END) return;
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            if (!hasQuest(player)) continue;
            CompoundTag q = quest(player);
            normalizePartyQuestIdentity(player, q);
            String type = q.m_128461_("type");
            if (!isOwner(player, q)) {
                // A member's copy ends with the leader's quest, abandoned or completed while the member was away.
                ServerPlayer leader = event.getServer().m_6846_().m_11259_(q.m_128342_("partyLeader"));
                // If the leader is offline the copy is kept. If the leader is online but has no
                // quest, quest returns an empty compound without partyQuestId, so the member's
                // copy is removed.
                CompoundTag leaderQuest = leader == null ? null : quest(leader);
                if (leaderQuest != null && !(leaderQuest.m_128403_("partyQuestId")
                        && leaderQuest.m_128342_("partyQuestId").equals(q.m_128342_("partyQuestId")))) {
                    player.getPersistentData().m_128473_(ROOT);
                }
                continue;
            }
            // Re-forces and loads the quest chunk every tick so mobs there are not unloaded, which
            // would make the UUID lookups below return null.
            keepQuestChunkLoaded(player.m_284548_(), q);
            updateEngaged(player, q);
            // Gives 200 ticks (10 seconds) of grace after a start or respawn, so freshly spawned
            // mobs are not judged missing before they register.
            if (q.m_128454_("startTime") > 0 && player.m_284548_().m_46467_() - q.m_128454_("startTime") < 200L) continue;
            if ("curse_swarm".equals(type)) {
                // Mobs that vanish before any member came near are replaced; once engaged, their
                // absence means the party cleared them.
                if (!q.m_128471_("engaged") && trackedMobsDead(player.m_284548_(), q)) {
                    respawnTrackedSwarm(player, q);
                } else if (q.m_128471_("engaged") && trackedMobsDead(player.m_284548_(), q)) {
                    complete(player, 10 + PartyManager.partyPower(player) * 2, 0);
                }
            } else if ("boss_hunt".equals(type)) {
                UUID bossId = q.m_128403_("boss") ? q.m_128342_("boss") : null;
                // A boss counts as missing both when no UUID was ever stored and when the level
                // lookup finds no entity with that UUID.
                boolean missing = bossId == null || player.m_284548_().m_8791_(bossId) == null;
                if (!q.m_128471_("engaged") && missing) {
                    respawnBoss(player, q);
                } else if (q.m_128471_("engaged") && missing) {
                    complete(player, 26 + PartyManager.partyPower(player) * 4, 2);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        // Only player victims that hold a quest are tracked; the hit time is written into that
        // player's own copy.
        if (!(event.getEntity() instanceof ServerPlayer player) || !hasQuest(player)) return;
        CompoundTag q = quest(player);
        if ("retrieve_object".equals(q.m_128461_("type"))) q.m_128356_("lastHit", player.m_284548_().m_46467_());
    }

    private static void complete(ServerPlayer player, int residue, int shards) {
        releaseQuestChunks(player.m_284548_(), quest(player));
        // For example a swarm at power 3 gives residue 16 and XP max(25, 16 × 8) = 128; a boss at
        // power 3 gives residue 38, 16 extra residue for 2 shards and 38 × 8 + 2 × 60 = 424 XP.
        int xp = Math.max(25, residue * 8 + shards * 60);
        for (ServerPlayer member : PartyManager.onlineMembers(player)) {
            CursedResidue.give(member, residue);
            if (shards > 0) CursedResidue.give(member, shards * 8);
            int levels = RPGData.addXp(member, xp);
            member.m_213846_(Component.m_237113_("Quest complete! Reward: " + residue + " Cursed Residue" + (shards > 0 ? " + boss shard residue bundle" : "") + " + " + xp + " XP" + (levels > 0 ? " | Level up! +" + levels + " stat point(s)" : "")));
            // Only members online at completion lose their copy here; offline members' copies are
            // cleared later by the partyQuestId check in onServerTick.
            member.getPersistentData().m_128473_(ROOT);
        }
    }

    private static boolean ensureNoQuest(ServerPlayer player) {
        if (hasQuest(player)) {
            player.m_213846_(Component.m_237113_("You already have an active quest. Use /jjcrpg quest abandon."));
            return false;
        }
        return true;
    }

    /**
     * Builds the shared quest fields with a fresh partyQuestId, which is what member copies
     * compare against to know they still follow the leader's quest.
     */
    private static CompoundTag base(String type, BlockPos pos, ServerPlayer owner) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("type", type);
        tag.m_128405_("x", pos.m_123341_());
        tag.m_128405_("y", pos.m_123342_());
        tag.m_128405_("z", pos.m_123343_());
        tag.m_128362_("owner", owner.m_20148_());
        tag.m_128362_("partyLeader", owner.m_20148_());
        tag.m_128362_("partyQuestId", UUID.randomUUID());
        tag.m_128356_("startTime", owner.m_284548_().m_46467_());
        tag.m_128379_("engaged", false);
        tag.m_128405_("power", PartyManager.partyPower(owner));
        tag.m_128405_("partySize", PartyManager.onlineMembers(owner).size());
        return tag;
    }

    /**
     * partyLeader takes priority because each member's copy has owner rewritten to that member;
     * owner is only the fallback for tags without a leader.
     */
    private static boolean isOwner(ServerPlayer player, CompoundTag q) {
        if (q.m_128403_("partyLeader")) return q.m_128342_("partyLeader").equals(player.m_20148_());
        return q.m_128403_("owner") && q.m_128342_("owner").equals(player.m_20148_());
    }

    /**
     * Writes a separate copy per online member, so later edits to the leader's tag reach members
     * only when this is called again. Each call overwrites every member's copy, including fields
     * such as lastHit.
     */
    private static void assignQuestToParty(ServerPlayer owner, CompoundTag tag) {
        UUID leader = owner.m_20148_();
        if (!tag.m_128403_("partyLeader")) tag.m_128362_("partyLeader", leader);
        if (!tag.m_128403_("partyQuestId")) tag.m_128362_("partyQuestId", UUID.randomUUID());
        for (ServerPlayer member : PartyManager.onlineMembers(owner)) {
            CompoundTag copy = tag.m_6426_();
            copy.m_128362_("owner", member.m_20148_());
            copy.m_128362_("partyLeader", leader);
            copy.m_128362_("participant", member.m_20148_());
            member.getPersistentData().m_128365_(ROOT, copy);
        }
    }

    /**
     * Fills in missing identity fields and forces owner and participant to the current player,
     * then stores a copy of the result only if something was changed.
     */
    private static void normalizePartyQuestIdentity(ServerPlayer player, CompoundTag tag) {
        if (player == null || tag == null || tag.m_128456_()) return;
        boolean changed = false;
        if (!tag.m_128403_("partyLeader") && tag.m_128403_("owner")) {
            tag.m_128362_("partyLeader", tag.m_128342_("owner"));
            changed = true;
        }
        if (!tag.m_128403_("partyQuestId")) {
            tag.m_128362_("partyQuestId", UUID.randomUUID());
            changed = true;
        }
        if (!tag.m_128403_("participant") || !tag.m_128342_("participant").equals(player.m_20148_())) {
            tag.m_128362_("participant", player.m_20148_());
            changed = true;
        }
        if (!tag.m_128403_("owner") || !tag.m_128342_("owner").equals(player.m_20148_())) {
            tag.m_128362_("owner", player.m_20148_());
            changed = true;
        }
        if (changed) {
            player.getPersistentData().m_128365_(ROOT, tag.m_6426_());
        }
    }

    /**
     * Mob UUIDs are stored as mob0, mob1 and so on, with mobCount as the bound, so a later call
     * with fewer IDs leaves the higher keys behind but out of range.
     */
    private static void putMobIds(CompoundTag tag, List<UUID> ids) {
        tag.m_128405_("mobCount", ids.size());
        for (int i = 0; i < ids.size(); i++) tag.m_128362_("mob" + i, ids.get(i));
    }

    private static void keepQuestChunkLoaded(ServerLevel level, CompoundTag tag) {
        // Shifting right by 4 floors to the chunk index even for negatives, for example x = −1
        // gives chunk −1 and x = 20 gives chunk 1.
        int cx = tag.m_128451_("x") >> 4;
        int cz = tag.m_128451_("z") >> 4;
        level.m_8602_(cx, cz, true);
        level.m_6325_(cx, cz);
    }

    // The quest chunk and the chunks its mobs spawned in, at most 7 blocks from the quest position.
    private static void releaseQuestChunks(ServerLevel level, CompoundTag tag) {
        // For example x = 20 covers (13 >> 4) = 0 through (27 >> 4) = 1, so two chunk columns on
        // that axis are cleared.
        for (int cx = (tag.m_128451_("x") - 7) >> 4; cx <= (tag.m_128451_("x") + 7) >> 4; cx++) {
            for (int cz = (tag.m_128451_("z") - 7) >> 4; cz <= (tag.m_128451_("z") + 7) >> 4; cz++) {
                level.m_8602_(cx, cz, false);
            }
        }
    }

    /**
     * Once engaged is true it stays true, so this check costs nothing after the first time a
     * member gets close.
     */
    private static void updateEngaged(ServerPlayer player, CompoundTag tag) {
        if (tag.m_128471_("engaged")) return;
        BlockPos pos = new BlockPos(tag.m_128451_("x"), tag.m_128451_("y"), tag.m_128451_("z"));
        for (ServerPlayer member : PartyManager.onlineMembers(player)) {
            // Compares squared distance to the block centre, so 96.0 × 96.0 = 9216 is a 96-block
            // radius, and only members in the leader's level count.
            if (member.m_284548_() == player.m_284548_() && member.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) < 96.0 * 96.0) {
                tag.m_128379_("engaged", true);
                // Pushes the engaged flag into every member's copy.
                assignQuestToParty(player, tag);
                return;
            }
        }
    }

    private static void respawnTrackedSwarm(ServerPlayer player, CompoundTag tag) {
        ServerLevel level = player.m_284548_();
        BlockPos center = new BlockPos(tag.m_128451_("x"), tag.m_128451_("y"), tag.m_128451_("z"));
        // Spawns the previous count again, with at least 3, using the power and party size saved
        // at accept time rather than the party's current values.
        int count = Math.max(3, tag.m_128451_("spawned"));
        List<UUID> spawned = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Entity mob = spawnCurse(level, center.m_7918_(RANDOM.nextInt(13) - 6, 0, RANDOM.nextInt(13) - 6), tag.m_128451_("power"), false, Math.max(1, tag.m_128451_("partySize")));
            if (mob != null) spawned.add(mob.m_20148_());
        }
        putMobIds(tag, spawned);
        // Resetting startTime restarts the 200-tick grace period in onServerTick for the new mobs.
        tag.m_128356_("startTime", level.m_46467_());
        assignQuestToParty(player, tag);
    }

    private static void respawnBoss(ServerPlayer player, CompoundTag tag) {
        ServerLevel level = player.m_284548_();
        BlockPos center = new BlockPos(tag.m_128451_("x"), tag.m_128451_("y"), tag.m_128451_("z"));
        Entity boss = spawnCurse(level, center, Math.max(5, tag.m_128451_("power")), true, Math.max(1, tag.m_128451_("partySize")));
        // If no boss could be spawned, the old UUID stays and the quest will try again after the
        // next grace period.
        if (boss != null) tag.m_128362_("boss", boss.m_20148_());
        tag.m_128356_("startTime", level.m_46467_());
        assignQuestToParty(player, tag);
    }

    private static boolean questChunkLoaded(ServerLevel level, CompoundTag tag) {
        int cx = tag.m_128451_("x") >> 4;
        int cz = tag.m_128451_("z") >> 4;
        level.m_8602_(cx, cz, true);
        level.m_6325_(cx, cz);
        return level.m_7232_(cx, cz);
    }

    private static boolean trackedMobsDead(ServerLevel level, CompoundTag tag) {
        int count = tag.m_128451_("mobCount");
        // An empty list counts as not dead, so a quest with no tracked mobs is neither respawned
        // nor completed through this check.
        if (count <= 0) return false;
        for (int i = 0; i < count; i++) {
            // A single tracked UUID that still resolves in the level is enough to report the swarm
            // as alive.
            if (tag.m_128403_("mob" + i) && level.m_8791_(tag.m_128342_("mob" + i)) != null) return false;
        }
        return true;
    }

    public static String summary(ServerPlayer player) {
        if (!hasQuest(player)) return "No active quest";
        CompoundTag q = quest(player);
        String type = q.m_128461_("type");
        BlockPos pos = new BlockPos(q.m_128451_("x"), q.m_128451_("y"), q.m_128451_("z"));
        if ("curse_swarm".equals(type)) return "Curse Swarm at " + posText(pos) + " | Remaining: " + remainingMobs(player.m_284548_(), q);
        if ("boss_hunt".equals(type)) {
            boolean alive = q.m_128403_("boss") && player.m_284548_().m_8791_(q.m_128342_("boss")) != null;
            return "Boss Hunt at " + posText(pos) + " | Boss: " + (alive ? "Alive" : "Defeated");
        }
        if ("retrieve_object".equals(type)) {
            // Counts down from 600 ticks since the last hit and clamps at 0, shown in seconds with
            // one decimal, for example 300 ticks gives 15.0s.
            long remaining = Math.max(0L, 600L - (player.m_284548_().m_46467_() - q.m_128454_("lastHit")));
            return "Retrieve Cursed Object at " + posText(pos) + " | Object: " + (hasCursedObject(player) ? "Held" : "Not held") + " | Escape: " + String.format(Locale.ROOT, "%.1fs", remaining / 20.0);
        }
        return type + " at " + posText(pos);
    }

    private static int remainingMobs(ServerLevel level, CompoundTag tag) {
        int left = 0;
        int count = tag.m_128451_("mobCount");
        for (int i = 0; i < count; i++) {
            if (tag.m_128403_("mob" + i) && level.m_8791_(tag.m_128342_("mob" + i)) != null) left++;
        }
        return left;
    }

    private static void notifyParty(ServerPlayer player, String msg) {
        for (ServerPlayer p : PartyManager.onlineMembers(player)) p.m_213846_(Component.m_237113_(msg));
    }

    private static String posText(BlockPos p) { return p.m_123341_() + " " + p.m_123342_() + " " + p.m_123343_(); }

    private static BlockPos randomNearby(BlockPos origin, int min, int max) {
        double angle = RANDOM.nextDouble() * Math.PI * 2.0;
        // The distance falls in [min, max − 1], for example 75 to 144 blocks for a swarm, at a
        // uniformly random angle around the origin.
        int dist = min + RANDOM.nextInt(Math.max(1, max - min));
        return origin.m_7918_((int) Math.round(Math.cos(angle) * dist), 0, (int) Math.round(Math.sin(angle) * dist));
    }

    private static Entity spawnCurse(ServerLevel level, BlockPos pos, int power, boolean boss, int partySize) {
        // Spawns one block above the surface, and forces that chunk so the spawned entity stays
        // loaded; releaseQuestChunks clears it again on abandon or completion.
        BlockPos spawnPos = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos).m_7494_();
        int cx = spawnPos.m_123341_() >> 4;
        int cz = spawnPos.m_123343_() >> 4;
        level.m_8602_(cx, cz, true);
        level.m_6325_(cx, cz);
        // Tries the shuffled candidate types in order and keeps the first one that actually
        // spawns; if none do, or the list is empty, this returns null.
        for (EntityType<?> type : curseTypesForPower(power, boss)) {
            Entity entity = type.m_262496_(level, spawnPos, MobSpawnType.COMMAND);
            if (entity == null) continue;
            entity.getPersistentData().m_128379_(QUEST_SPAWN_TAG, true);
            if (boss) entity.getPersistentData().m_128379_(BOSS_TAG, true);
            entity.m_7678_(spawnPos.m_123341_() + 0.5, spawnPos.m_123342_(), spawnPos.m_123343_() + 0.5, RANDOM.nextFloat() * 360.0F, 0.0F);
            entity.m_20242_(false);
            if (entity instanceof Mob mob) {
                mob.m_21530_(); // ensure persistence
                mob.m_6710_(null);
                mob.m_21573_().m_26573_();
            }
            if (entity instanceof LivingEntity living) tuneQuestMob(living, boss, partySize, power);
            return entity;
        }
        return null;
    }

    private static List<EntityType<?>> curseTypesForPower(int power, boolean boss) {
        List<EntityType<?>> special = new ArrayList<>();
        List<EntityType<?>> grade1 = new ArrayList<>();
        List<EntityType<?>> grade2 = new ArrayList<>();
        List<EntityType<?>> grade3 = new ArrayList<>();
        // Scans every registered entity in the jujutsucraft namespace and sorts it into a tier by
        // its registry path.
        for (ResourceLocation id : BuiltInRegistries.f_256780_.m_6566_()) {
            if (!"jujutsucraft".equals(id.m_135827_())) continue;
            String path = id.m_135815_().toLowerCase(Locale.ROOT);
            EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(id);
            if (type == null || type == EntityType.f_20510_) continue;
            if (path.startsWith("cursed_spirit_grade_3")) grade3.add(type);
            else if (path.startsWith("cursed_spirit_grade_2")) grade2.add(type);
            else if (path.startsWith("cursed_spirit_grade_1")) grade1.add(type);
            else if (path.startsWith("cursed_spirit_grade_0") || path.equals("jogo") || path.equals("hanami") || path.equals("mahito") || path.equals("dagon") || path.equals("zenin_naoya_cursed_spirit") || path.contains("finger_bearer") || path.contains("smallpox")) special.add(type);
        }
        List<EntityType<?>> out = new ArrayList<>();
        // For example power 4 without boss mode picks grade 2, falling back to grade 1 only if
        // grade 2 is empty; if both lists are empty, the result is empty.
        if (boss || power >= 6) out.addAll(special.isEmpty() ? grade1 : special);
        else if (power >= 5) out.addAll(grade1.isEmpty() ? special : grade1);
        else if (power >= 3) out.addAll(grade2.isEmpty() ? grade1 : grade2);
        else out.addAll(grade3.isEmpty() ? grade2 : grade3);
        Collections.shuffle(out, RANDOM);
        return out;
    }

    private static void tuneQuestMob(LivingEntity living, boolean boss, int partySize, int power) {
        // For example a boss at party size 3 and power 5 gets health × (1.5 + 0.7 + 0.4) = 2.6 and
        // attack × (1.25 + 0.4) = 1.65, while normal mobs keep a multiplier of 1.0.
        double hpMult = boss ? 1.5 + Math.max(0, partySize - 1) * 0.35 + power * 0.08 : 1.0;
        double atkMult = boss ? 1.25 + Math.max(0, partySize - 1) * 0.20 : 1.0;
        // Attributes the entity lacks are skipped; health is rescaled together with the entity's
        // current health so the boss starts at full strength.
        if (living.m_21051_(Attributes.f_22276_) != null) {
            double hp = living.m_21133_(Attributes.f_22276_) * hpMult;
            living.m_21051_(Attributes.f_22276_).m_22100_(hp);
            living.m_21153_((float) hp);
        }
        if (living.m_21051_(Attributes.f_22281_) != null) {
            living.m_21051_(Attributes.f_22281_).m_22100_(living.m_21133_(Attributes.f_22281_) * atkMult);
        }
        if (boss) living.m_6593_(Component.m_237113_("Boss " + living.m_6095_().m_20676_().getString()));
    }

    private static boolean hasCursedObject(ServerPlayer player) {
        // Matches any stack carrying the jjcrpg_cursed_object tag, not only the exact item placed
        // in the chest.
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_41782_() && stack.m_41783_().m_128471_("jjcrpg_cursed_object")) return true;
        }
        return false;
    }

    private static void removeCursedObject(ServerPlayer player) {
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_41782_() && stack.m_41783_().m_128471_("jjcrpg_cursed_object")) {
                // Removes just one item from the first matching stack, mirroring the single object
                // that hasCursedObject checked for.
                stack.m_41774_(1);
                return;
            }
        }
    }
}
