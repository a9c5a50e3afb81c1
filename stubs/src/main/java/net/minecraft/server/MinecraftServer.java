// Stand-in for Minecraft in this project: the server holding levels, players, commands and a task queue.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final RecipeManager recipeManager = new RecipeManager();
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Path worldDir;
    private int tickCount;

    /** A server keeping its world in the folder: read at start, written at stop. */
    public MinecraftServer(Path worldDir) {
        // Takes only a folder; Minecraft's abstract server is built from many services and runs on
        // its own thread.
        this.worldDir = worldDir;
    }

    /** Stand-in: the folder the world is kept in (a file for each dimension, playerdata/ for the players). */
    public Path getWorldPath() {
        return worldDir;
    }

    private Path levelFile(ServerLevel level) {
        Identifier id = level.dimension().identifier();
        return worldDir.resolve("dimensions").resolve(id.getNamespace()).resolve(id.getPath() + ".dat");
    }

    // Stand-in: the host adds the overworld, nether and end it created for this server.
    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return Collections.unmodifiableCollection(levels.values());
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return reloadableRegistries;
    }

    public int getTickCount() {
        return tickCount;
    }

    // Tasks run on the server thread at the start of the next tick.
    public void execute(Runnable task) {
        // Always queued, even from the server thread; Minecraft's event loop runs the task at once
        // when called on its own thread.
        tasks.add(task);
    }

    public CommandSourceStack createCommandSourceStack() {
        // Positioned at the origin; Minecraft places the server's source at the overworld spawn.
        return new CommandSourceStack(this, overworld(), new Vec3(0.0, 0.0, 0.0), null, PermissionSet.ALL_PERMISSIONS);
    }

    // Stand-in start: the levels the world folder kept are read, commands are registered, then the started listeners run.
    public void start() {
        for (ServerLevel level : levels.values()) {
            Path file = levelFile(level);
            if (Files.exists(file)) {
                level.load(readWorldFile(file));
            }
        }
        // Always the INTEGRATED selection here; Minecraft picks dedicated or integrated by how the
        // server is run.
        CommandRegistrationCallback.EVENT.invoker().register(commands.getDispatcher(), new CommandBuildContext() {
        }, Commands.CommandSelection.INTEGRATED);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    // Stand-in stop: the stopping listeners run, then the players and every level are written to the world folder.
    public void stop() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        playerList.saveAll();
        for (ServerLevel level : levels.values()) {
            writeWorldFile(levelFile(level), level.save());
        }
    }

    /** Stand-in: a file of the world folder (gzip NBT). */
    public static CompoundTag readWorldFile(Path file) {
        try {
            return NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        } catch (IOException e) {
            throw new UncheckedIOException("could not read " + file, e);
        }
    }

    /** Stand-in: writes a file of the world folder (gzip NBT), making its folders. */
    public static void writeWorldFile(Path file, CompoundTag tag) {
        try {
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(tag, file);
        } catch (IOException e) {
            throw new UncheckedIOException("could not write " + file, e);
        }
    }

    // One server tick: queued tasks, then every level.
    public void tickServer() {
        tickCount++;
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
        for (ServerLevel level : levels.values()) {
            level.tick();
        }
    }
}
