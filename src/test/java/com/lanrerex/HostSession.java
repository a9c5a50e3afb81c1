package com.lanrerex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrerex.entity.LanrerexEntity;
import com.mojang.authlib.GameProfile;
import host.LanrerexHost;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Starts the host example in-process and drives it with the same lines a person would type. */
public final class HostSession {
    public final List<String> out = new ArrayList<>();
    public final LanrerexHost host;

    /** Starts the host on a fresh world: a world that an earlier session kept in the game directory is deleted first. */
    public HostSession() {
        this(true);
    }

    private HostSession(boolean freshWorld) {
        if (freshWorld) {
            deleteWorld();
        }
        host = LanrerexHost.start(out::add);
    }

    private static void deleteWorld() {
        try (Stream<Path> files = Files.walk(Path.of("world"))) {
            files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
        } catch (NoSuchFileException e) {
            // no world kept yet
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Types {@code quit} and stops the server as the host does (the world is kept in the game directory), then starts the host there again. */
    public HostSession quitAndRestart() {
        host.run("quit");
        host.server.stop();
        return new HostSession(false);
    }

    /** Runs the lines and returns what was printed meanwhile, one string a line. */
    public String run(String... lines) {
        int from = out.size();
        for (String line : lines) {
            host.run(line);
        }
        return String.join("\n", out.subList(from, out.size()));
    }

    /** Ticks one at a time until the condition holds (or the limit runs out); returns what was printed. */
    public String tickUntil(int maxTicks, BooleanSupplier done) {
        StringBuilder printed = new StringBuilder();
        for (int i = 0; i < maxTicks && !done.getAsBoolean(); i++) {
            printed.append(run("tick 1")).append('\n');
        }
        return printed.toString();
    }

    /** Ticks one at a time until the text has been printed (or the limit runs out); returns what was printed. */
    public String tickUntilPrinted(int maxTicks, String text) {
        StringBuilder printed = new StringBuilder();
        for (int i = 0; i < maxTicks && printed.indexOf(text) < 0; i++) {
            printed.append(run("tick 1")).append('\n');
        }
        return printed.toString();
    }

    /** The server's overworld. */
    public ServerLevel overworld() {
        return host.server.overworld();
    }

    /** The entities of the type in the overworld that are not removed, in the level's order. */
    public <T extends Entity> List<T> entities(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Entity e : overworld().getAllEntities()) {
            if (type.isInstance(e) && !e.isRemoved()) {
                found.add(type.cast(e));
            }
        }
        return found;
    }

    /** The companions in the overworld that are not removed. */
    public List<LanrerexEntity> bots() {
        return entities(LanrerexEntity.class);
    }

    /** The first companion in the overworld; fails when there is none. */
    public LanrerexEntity bot() {
        return bots().stream().findFirst().orElseThrow(() -> new AssertionError("no companion"));
    }

    /** The companion with this name; fails when there is none. */
    public LanrerexEntity bot(String name) {
        return bots().stream().filter(b -> b.getName().getString().equals(name)).findFirst()
                .orElseThrow(() -> new AssertionError("no companion named " + name));
    }

    /** The one companion in the overworld; fails when there are none or several. */
    public LanrerexEntity onlyBot() {
        List<LanrerexEntity> bots = bots();
        assertEquals(1, bots.size(), bots.toString());
        return bots.get(0);
    }

    /** Types {@code /lanrerex spawn name} and the further lines (a tick, say); checks the spawn was announced, returns the companion. */
    public LanrerexEntity spawn(String name, String... thenLines) {
        String[] lines = new String[thenLines.length + 1];
        lines[0] = "/lanrerex spawn " + name;
        System.arraycopy(thenLines, 0, lines, 1, thenLines.length);
        String said = run(lines);
        assertTrue(said.contains("Spawned '" + name + "'"), said);
        return bot(name);
    }

    /** Types {@code /summon} with the arguments (entity type and position); returns the new entity's id from the reply. */
    public int summon(String arguments) {
        String said = run("/summon " + arguments);
        return Integer.parseInt(said.replaceAll("(?s).*\\(id (\\d+)\\).*", "$1"));
    }

    /** Another player, not an operator, joins at x 64 z in the overworld. */
    public ServerPlayer join(String name, double x, double z) {
        ServerPlayer player = new ServerPlayer(host.server, overworld(),
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        player.snapTo(x, 64.0, z, 0.0f, 0.0f);
        host.server.getPlayerList().addPlayer(player);
        return player;
    }

    /** Puts the stack in the player's selected slot and sneak-right-clicks the companion with it; returns what was printed. */
    public String hand(LanrerexEntity bot, Item item, int count) {
        var inventory = host.player.getInventory();
        inventory.setItem(inventory.getSelectedSlot(), new ItemStack(item, count));
        return run("use entity " + bot.getId() + " sneak");
    }

    /** How many of the item the companion's bag holds. */
    public int bagCount(LanrerexEntity bot, Item item) {
        return bot.getBotInventory().stream().filter(s -> s.is(item)).mapToInt(ItemStack::getCount).sum();
    }

    /** How many of the item the container (a chest, a player's inventory) holds. */
    public int count(Container container, Item item) {
        int n = 0;
        for (int i = 0; i < container.getContainerSize(); i++) {
            n += container.getItem(i).is(item) ? container.getItem(i).getCount() : 0;
        }
        return n;
    }
}
