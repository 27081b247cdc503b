// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, and with which permission.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private static final SimpleCommandExceptionType ERROR_NOT_PLAYER =
            new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));

    private final CommandSource source;
    private final int permissionLevel;
    private final MinecraftServer server;
    private final Entity entity;

    public CommandSourceStack(CommandSource source, int permissionLevel, MinecraftServer server, Entity entity) {
        this.source = source;
        this.permissionLevel = permissionLevel;
        this.server = server;
        this.entity = entity;
    }

    public Entity m_81373_() {
        return entity;
    }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw ERROR_NOT_PLAYER.create();
    }

    public MinecraftServer m_81377_() {
        return server;
    }

    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        // broadcastToOps is ignored; Minecraft also sends the message to operators when it is
        // true.
        source.m_213846_(message.get());
    }

    public void sendFailure(Component message) {
        // Sent as is; Minecraft colours failure messages red.
        source.m_213846_(message);
    }
}
