// Stand-in for Minecraft's EntitySelector: a parsed player name or @s/@p/@a/@r selector.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class EntitySelector {
    private static final SimpleCommandExceptionType NO_PLAYERS =
            new SimpleCommandExceptionType(new LiteralMessage("No player was found"));
    private static final SimpleCommandExceptionType TOO_MANY =
            new SimpleCommandExceptionType(new LiteralMessage("Only one player is allowed, but the provided selector allows more than one"));

    private final String selector;
    private final boolean single;

    public EntitySelector(String selector, boolean single) {
        this.selector = selector;
        this.single = single;
    }

    public ServerPlayer m_121139_(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = m_121166_(source);
        if (players.size() != 1) {
            throw players.isEmpty() ? NO_PLAYERS.create() : TOO_MANY.create();
        }
        return players.get(0);
    }

    public List<ServerPlayer> m_121166_(CommandSourceStack source) throws CommandSyntaxException {
        // No permission check is made; Minecraft rejects @ selectors from sources below permission
        // level 2.
        List<ServerPlayer> online = source.m_81377_().m_6846_().m_11314_();
        Entity self = source.m_81373_();
        List<ServerPlayer> found = new ArrayList<>();
        switch (selector) {
            case "@s" -> {
                if (self instanceof ServerPlayer player) {
                    found.add(player);
                }
            }
            case "@p" -> online.stream()
                    .min((a, b) -> self == null ? 0 : Double.compare(a.m_20280_(self), b.m_20280_(self)))
                    .ifPresent(found::add);
            case "@r" -> {
                if (!online.isEmpty()) {
                    List<ServerPlayer> shuffled = new ArrayList<>(online);
                    Collections.shuffle(shuffled);
                    found.add(shuffled.get(0));
                }
            }
            case "@a" -> found.addAll(online);
            default -> {
                ServerPlayer player = source.m_81377_().m_6846_().m_11255_(selector);
                if (player != null) {
                    found.add(player);
                }
            }
        }
        if (found.isEmpty()) {
            throw NO_PLAYERS.create();
        }
        if (single && found.size() > 1) {
            throw TOO_MANY.create();
        }
        return found;
    }
}
