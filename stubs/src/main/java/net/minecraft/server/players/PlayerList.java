// Stand-in for Minecraft's PlayerList: the online players, operators and per-player advancements.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.network.simple.SimpleChannel;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<UUID> ops = new HashSet<>();
    private final Map<UUID, PlayerAdvancements> advancements = new HashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public void addPlayer(ServerPlayer player) {
        players.add(player);
        player.m_284548_().m_7967_(player);
    }

    public void removePlayer(ServerPlayer player) {
        players.remove(player);
        player.m_284548_().removeEntity(player);
    }

    public void setOp(ServerPlayer player, boolean op) {
        if (op) {
            ops.add(player.m_20148_());
        } else {
            ops.remove(player.m_20148_());
        }
    }

    /**
     * Only the op set counts here; the game also treats a single-player owner with cheats on as
     * op.
     */
    public boolean isOp(GameProfile profile) {
        return ops.contains(profile.getId());
    }

    public ServerPlayer respawn(ServerPlayer old, boolean keepEverything) {
        removePlayer(old);
        old.m_146870_();
        old.invalidateCaps();
        // Always respawns in the overworld at the constructor's fixed spot; the game's list uses
        // the player's respawn dimension and point.
        ServerPlayer player = new ServerPlayer(server, server.m_129783_(), old.m_36316_());
        player.m_9015_(old, keepEverything);
        if (SimpleChannel.clientPlayer == old) SimpleChannel.clientPlayer = player; // the connection moves to the new player
        addPlayer(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player));
        return player;
    }

    public PlayerAdvancements getPlayerAdvancements(ServerPlayer player) {
        PlayerAdvancements result = advancements.computeIfAbsent(player.m_20148_(), id -> new PlayerAdvancements(player));
        result.m_135979_(player);
        return result;
    }

    public ServerPlayer m_11259_(UUID uuid) {
        for (ServerPlayer player : players) {
            if (player.m_20148_().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer player : players) {
            if (player.m_36316_().getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public List<ServerPlayer> m_11314_() {
        return players;
    }
}
