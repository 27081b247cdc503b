// Stand-in for Minecraft's ServerPlayer: a logged-in player on the server.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, new BlockPos(0, 64, 0), 0.0F, profile);
        this.f_8924_ = server;
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    public PlayerAdvancements m_8960_() {
        return f_8924_.m_6846_().getPlayerAdvancements(this);
    }

    public CommandSourceStack createCommandSourceStack() {
        // Any op gets level 4 here; the game takes the level from the op entry.
        int permission = f_8924_.m_6846_().isOp(m_36316_()) ? 4 : 0;
        return new CommandSourceStack(this, permission, f_8924_, this);
    }

    /**
     * Copies only inventory, health and persisted data; the game also carries over experience and
     * more.
     */
    public void m_9015_(ServerPlayer old, boolean keepEverything) {
        if (keepEverything) {
            m_150109_().m_36006_(old.m_150109_());
            m_21153_(old.m_21223_());
        } else if (m_284548_().m_46469_().m_46170_(GameRules.f_46133_).m_46223_()) {
            m_150109_().m_36006_(old.m_150109_());
        }
        CompoundTag oldData = old.getPersistentData();
        if (oldData.m_128441_(PERSISTED_NBT_TAG)) {
            getPersistentData().m_128365_(PERSISTED_NBT_TAG, oldData.m_128423_(PERSISTED_NBT_TAG));
        }
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(this, old, !keepEverything));
    }
}
