// Stand-in for Minecraft's ServerLevel: a server dimension with saved data, forced chunks and ticking.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final Set<Long> forcedChunks = new HashSet<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    @Override
    public GameRules m_46469_() {
        return server.m_129900_();
    }

    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    public Entity m_8791_(UUID uuid) {
        return entities.get(uuid);
    }

    public Iterable<Entity> m_8583_() {
        return new ArrayList<>(entities.values());
    }

    public boolean m_8602_(int chunkX, int chunkZ, boolean forced) {
        long key = ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
        // Forced chunks are kept only in this set; the game's level also saves them and keeps
        // those chunks loaded.
        return forced ? forcedChunks.add(key) : forcedChunks.remove(key);
    }

    public void tickTime() {
        gameTime++;
        // No AI or movement runs here, unlike the game's entity ticking.
        for (Entity entity : new ArrayList<>(entities.values())) {
            entity.f_19797_++;
            if (entity instanceof LivingEntity living) {
                living.tickEffects();
            }
        }
    }
}
