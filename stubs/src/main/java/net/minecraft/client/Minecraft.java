// Stand-in for Minecraft in this project: the client game: local player, level, open screen, options, font and client tick.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.PlayerSkinRenderCache;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

public class Minecraft {
    private static Minecraft instance;

    @Nullable public LocalPlayer player;
    @Nullable public ClientLevel level;
    @Nullable public Screen screen;
    @Nullable public Entity crosshairPickEntity;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();

    private final Thread clientThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Window window = new Window();
    private final RenderTarget mainRenderTarget = new RenderTarget(854, 480);
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final ModelManager modelManager = new ModelManager();
    private final BlockColors blockColors = new BlockColors();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final PlayerSkinRenderCache playerSkinRenderCache = new PlayerSkinRenderCache();
    @Nullable private ClientPacketListener connection;

    /** The one client, made by the first call (on the thread that will run it). */
    public static synchronized Minecraft getInstance() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    /** Name tags are drawn unless the HUD is hidden. */
    public static boolean renderNames() {
        return !getInstance().options.hideGui;
    }

    /** Closes the open screen and opens the given one (null: back to the game). */
    public void setScreen(@Nullable Screen next) {
        if (screen != null) {
            screen.removed();
        }
        // Null always leaves no screen open here, while the game opens the title screen when null
        // is given and no level is loaded.
        screen = next;
        if (next != null) {
            next.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** Runs the task now on the client thread, otherwise at the start of the next client tick. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == clientThread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** Stand-in: one client tick: queued tasks, tick events, the open screen and the local player. */
    public void tick() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
        // The server moved the player to another dimension: the client now shows that level.
        if (player != null && level != null && connection != null
                && !connection.serverPlayer().level().dimension().equals(level.dimension())) {
            level = new ClientLevel(connection.serverPlayer().level());
            player.setLevel(level);
        }
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        if (screen != null) {
            screen.tick();
        }
        if (player != null) {
            player.tick();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** Stand-in: joins the integrated server as the given player (its level, a local player, a connection). */
    public void joinIntegrated(ServerPlayer serverPlayer) {
        connection = new ClientPacketListener(serverPlayer);
        level = new ClientLevel(serverPlayer.level());
        player = new LocalPlayer(level, serverPlayer);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, ClientPlayNetworking::send, this);
    }

    /** Stand-in: leaves the world. */
    public void disconnect() {
        ClientPacketListener old = connection;
        if (old != null) {
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(old, this);
        }
        setScreen(null);
        connection = null;
        player = null;
        level = null;
    }

    @Nullable
    public ClientPacketListener getConnection() {
        return connection;
    }

    public Window getWindow() {
        return window;
    }

    public boolean hasShiftDown() {
        return window.isKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT) || window.isKeyDown(GLFW.GLFW_KEY_RIGHT_SHIFT);
    }

    public DeltaTracker getDeltaTracker() {
        // Always the fixed tracker that reports 1, so interpolation lands on the current tick; the
        // game's tracker reports how far the frame is between ticks.
        return DeltaTracker.ONE;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public PlayerSkinRenderCache playerSkinRenderCache() {
        return playerSkinRenderCache;
    }
}
