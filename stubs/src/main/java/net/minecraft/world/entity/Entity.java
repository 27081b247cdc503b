// Stand-in for Minecraft's Entity: identity, position, level, persistent data, capabilities and received messages.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.commands.CommandSource;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

public abstract class Entity implements CommandSource {
    private final EntityType<?> type;
    private Level level;
    protected UUID uuid = UUID.randomUUID();
    public int f_19797_;
    private double x, y, z;
    private float yRot, xRot;
    private boolean removed;
    private boolean noGravity;
    private Component customName;
    private final CompoundTag persistentData = new CompoundTag();
    private final List<Component> messages = new ArrayList<>();
    private final Map<Capability<?>, LazyOptional<?>> capabilities = new HashMap<>();
    private boolean capsValid = true;
    private final RandomSource random = RandomSource.m_216327_();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    @Override
    public void m_213846_(Component message) {
        // Messages are only recorded here; the game's plain entity drops them, and a server player
        // sends them to its client.
        messages.add(message);
    }

    public List<Component> messages() {
        return messages;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public String m_20149_() {
        return uuid.toString();
    }

    public MinecraftServer m_20194_() {
        return level == null ? null : level.m_7654_();
    }

    public Component m_7755_() {
        return customName != null ? customName : type.m_20676_();
    }

    public void m_6593_(Component name) {
        this.customName = name;
    }

    public Level m_9236_() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public EntityType<?> m_6095_() {
        return type;
    }

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    public BlockPos m_20183_() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public AABB m_20191_() {
        double half = type.width() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + type.height(), z + half);
    }

    public double m_20280_(Entity other) {
        return m_20275_(other.x, other.y, other.z);
    }

    public double m_20275_(double ox, double oy, double oz) {
        double dx = x - ox, dy = y - oy, dz = z - oz;
        return dx * dx + dy * dy + dz * dz;
    }

    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public void m_146870_() {
        removed = true;
        if (level != null) {
            level.removeEntity(this);
        }
    }

    public boolean m_213877_() {
        return removed;
    }

    public RandomSource m_217043_() {
        return random;
    }

    public CompoundTag getPersistentData() {
        return persistentData;
    }

    @SuppressWarnings("unchecked")
    public <T> LazyOptional<T> getCapability(Capability<T> cap) {
        if (!capsValid) {
            return LazyOptional.empty();
        }
        // Providers attach lazily on first request here; Forge gathers them once through its
        // attach event when the entity is built.
        return (LazyOptional<T>) capabilities.computeIfAbsent(cap, c -> {
            T value = cap.attach(this);
            return value == null ? LazyOptional.empty() : LazyOptional.of(() -> value);
        });
    }

    public void reviveCaps() {
        capsValid = true;
    }

    public void invalidateCaps() {
        // Only later getCapability calls turn empty; optionals already handed out stay present,
        // whereas Forge has the attached providers invalidate theirs.
        capsValid = false;
    }
}
