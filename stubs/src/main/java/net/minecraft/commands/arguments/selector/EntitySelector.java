// Stand-in for Minecraft in this project: a parsed player selector resolved against a command source.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

public class EntitySelector {
    public static final SimpleCommandExceptionType NO_PLAYERS_FOUND = new SimpleCommandExceptionType(
            new LiteralMessage("No player was found"));

    private final String text;

    public EntitySelector(String text) {
        this.text = text;
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer found = null;
        if (text.equals("@s")) {
            found = source.getPlayer();
        } else if (source.getServer() != null) {
            PlayerList players = source.getServer().getPlayerList();
            if (text.equals("@p")) {
                double best = Double.MAX_VALUE;
                for (ServerPlayer player : players.getPlayers()) {
                    double d = player.position().distanceToSqr(source.getPosition());
                    if (d < best) {
                        best = d;
                        found = player;
                    }
                }
            } else {
                found = players.getPlayerByName(text);
                if (found == null) {
                    try {
                        found = players.getPlayer(UUID.fromString(text));
                    } catch (IllegalArgumentException notUuid) {
                        found = null;
                    }
                }
            }
        }
        if (found == null) {
            throw NO_PLAYERS_FOUND.create();
        }
        return found;
    }
}
