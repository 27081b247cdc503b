// Stand-in for Minecraft's EntityArgument: a command argument naming one or more players.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Collection;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntitySelector> {
    private static final SimpleCommandExceptionType INVALID =
            new SimpleCommandExceptionType(new LiteralMessage("Invalid name or UUID"));
    private static final SimpleCommandExceptionType TOO_MANY =
            new SimpleCommandExceptionType(new LiteralMessage("Only one player is allowed, but the provided selector allows more than one"));

    private final boolean single;

    private EntityArgument(boolean single) {
        this.single = single;
    }

    public static EntityArgument m_91466_() {
        return new EntityArgument(true);
    }

    public static EntityArgument m_91470_() {
        return new EntityArgument(false);
    }

    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).m_121139_(context.getSource());
    }

    public static Collection<ServerPlayer> m_91477_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).m_121166_(context.getSource());
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String token;
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            char kind = reader.canRead() ? reader.read() : ' ';
            // Only @s, @p, @a and @r are accepted, with no bracketed arguments; Minecraft also
            // parses @e and selector arguments.
            if ("spar".indexOf(kind) < 0) {
                reader.setCursor(start);
                throw INVALID.createWithContext(reader);
            }
            token = "@" + kind;
            if (single && kind == 'a') {
                reader.setCursor(start);
                throw TOO_MANY.createWithContext(reader);
            }
        } else {
            // Any run of characters up to a space is taken as a player name; Minecraft also
            // accepts a UUID here.
            while (reader.canRead() && reader.peek() != ' ') {
                reader.skip();
            }
            token = reader.getString().substring(start, reader.getCursor());
            if (token.isEmpty()) {
                throw INVALID.createWithContext(reader);
            }
        }
        return new EntitySelector(token, single);
    }
}
