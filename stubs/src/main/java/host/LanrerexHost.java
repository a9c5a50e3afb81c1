// Host example for this project (stand-in for the Fabric loader and Minecraft's integrated server): starts the mod through its fabric.mod.json entrypoints and plays a session read from standard input.
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanrerex.entity.LanrerexEntity;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.util.Mth;
import org.joml.Quaternionf;
import com.terraformersmc.modmenu.api.ModMenuApi;
import org.lwjgl.glfw.GLFW;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class LanrerexHost {
    private static final Set<String> STARTED_ENTRYPOINTS = new HashSet<>();

    public final MinecraftServer server;
    public final ServerPlayer player;
    public final Minecraft client;
    private final Consumer<String> out;
    private boolean joined;
    private Screen shownScreen;

    private LanrerexHost(Consumer<String> out) {
        this.out = out;
        Bootstrap.bootStrap();
        startEntrypoints("main");
        client = Minecraft.getInstance();
        startEntrypoints("client");
        client.disconnect();
        // the world is kept in the game directory's world/ folder: read when the server starts, written when it stops
        server = new MinecraftServer(FabricLoader.getInstance().getGameDir().resolve("world"));
        for (var dimension : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            server.addLevel(new ServerLevel(server, dimension));
        }
        server.start();
        registerVanillaCommands(server.getCommands().getDispatcher());
        ServerPlayer.MESSAGE_LISTENER = (receiver, text) -> out.accept("[" + receiver.getName().getString() + "] " + plain(text));
        player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.nameUUIDFromBytes("Steve".getBytes(StandardCharsets.UTF_8)), "Steve"));
        player.snapTo(0.5, 64.0, 0.5, 0.0f, 0.0f);
        server.getPlayerList().op(player.getUUID(), 4);
        Gui.OVERLAY_LISTENER = text -> out.accept("[" + player.getName().getString() + "] actionbar: " + plain(text.getString()));
    }

    /** Starts the mod and a server, and lets Steve, an operator, join; output lines go to {@code out}. */
    public static LanrerexHost start(Consumer<String> out) {
        LanrerexHost host = new LanrerexHost(out);
        host.join();
        return host;
    }

    /** Starts the mod and opens its config screen from the mod list; the world is joined when the screen closes. */
    public static LanrerexHost startAtModList(Consumer<String> out) {
        LanrerexHost host = new LanrerexHost(out);
        host.openModConfigScreen();
        return host;
    }

    private void join() {
        joined = true;
        server.getPlayerList().addPlayer(player);
        client.joinIntegrated(player);
        showScreenIfChanged();
    }

    /** What the mod list does for a mod's config button: the screen from its {@code modmenu} entrypoint. */
    private void openModConfigScreen() {
        out.accept("Mods: Lanrerex 2.1.0 [Config]");
        for (String className : entrypointClasses("modmenu")) {
            try {
                ModMenuApi api = (ModMenuApi) Class.forName(className).getDeclaredConstructor().newInstance();
                // Passes null as the parent screen, where Mod Menu passes its own mod list screen.
                client.setScreen(api.getModConfigScreenFactory().create(null));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("could not open the config screen of " + className, e);
            }
        }
        showScreenIfChanged();
    }

    public static void main(String[] args) throws IOException {
        if (System.getProperty(standin.ai.LocalAiProvider.PORT_PROPERTY) != null) {
            // the AI provider stand-in, for the Voice tab's Custom URL
            standin.ai.LocalAiProvider.start();
            System.out.println("AI provider stand-in: " + standin.ai.LocalAiProvider.baseUrl() + " (Voice tab: Custom URL, no key)");
        }
        LanrerexHost host = List.of(args).contains("--mod-list") ? startAtModList(System.out::println) : start(System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        try {
            while ((line = in.readLine()) != null && host.run(line)) {
                // each line is handled as it is read
            }
        } finally {
            host.server.stop();
            // the AI provider stand-in's HTTP server thread would keep the program running
            standin.ai.LocalAiProvider.stop();
        }
    }

    /** Mojang's section-sign colour codes are not shown to a person. */
    static String plain(String text) {
        // Removes the section sign with whatever single character follows it, where the game's
        // ChatFormatting.stripFormatting removes only valid formatting codes.
        return text.replaceAll("\u00A7.", "");
    }

    private static synchronized void startEntrypoints(String kind) {
        if (!STARTED_ENTRYPOINTS.add(kind)) {
            return;
        }
        for (String className : entrypointClasses(kind)) {
            try {
                // The entrypoint value must name a class with a no-argument constructor; the
                // Fabric loader's default adapter also accepts Class::method and Class::field
                // references, which fail to load here.
                Object entrypoint = Class.forName(className).getDeclaredConstructor().newInstance();
                if (entrypoint instanceof ModInitializer main) {
                    main.onInitialize();
                } else {
                    ((ClientModInitializer) entrypoint).onInitializeClient();
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("could not start the " + kind + " entrypoint " + className, e);
            }
        }
    }

    /** The class names a kind of entrypoint names in every fabric.mod.json on the classpath. */
    private static List<String> entrypointClasses(String kind) {
        List<String> classes = new ArrayList<>();
        try {
            Enumeration<URL> files = LanrerexHost.class.getClassLoader().getResources("fabric.mod.json");
            while (files.hasMoreElements()) {
                JsonObject mod;
                try (InputStream stream = files.nextElement().openStream()) {
                    mod = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
                }
                JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
                if (entrypoints != null && entrypoints.has(kind)) {
                    for (JsonElement entry : entrypoints.getAsJsonArray(kind)) {
                        // The adapter field of an object entry is ignored, so every class is built
                        // the plain Java way, where the Fabric loader would use the named language
                        // adapter.
                        classes.add(entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString());
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("could not read fabric.mod.json", e);
        }
        return classes;
    }

    /** Handles one input line; false on {@code quit}. */
    public boolean run(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty()) {
            return true;
        }
        String[] words = trimmed.split("\\s+");
        switch (words[0]) {
            case "quit" -> {
                return false;
            }
            case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            case "use" -> use(words);
            case "bots" -> printBots();
            case "hud" -> printLastFrame();
            case "key" -> withShift(words[words.length - 1].equals("shift"),
                    () -> key(words[1], words.length > 2 && !words[2].equals("shift") ? Integer.parseInt(words[2]) : 1));
            case "screen" -> printScreen(client.screen);
            case "click" -> click(trimmed.substring(5).trim());
            case "slot" -> withShift(words[words.length - 1].equals("shift"), () -> clickSlot(Integer.parseInt(words[1])));
            case "type" -> type(trimmed.substring(4).trim());
            case "esc" -> {
                if (client.screen != null) {
                    client.screen.keyPressed(new KeyEvent(GLFW.GLFW_KEY_ESCAPE, 0, 0));
                }
            }
            default -> {
                if (joined) {
                    player.connection.handleChat(trimmed);
                } else {
                    out.accept("Not in a world yet: close the screen first");
                }
            }
        }
        showScreenIfChanged();
        drawWorld();
        printNewToasts();
        if (!joined && client.screen == null) {
            join();
        }
        return true;
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // The server and client tick in lockstep on one thread, and a frame is drawn after
            // every tick; the game runs the integrated server on its own thread and draws frames
            // at its own rate.
            server.tickServer();
            client.tick();
            showScreenIfChanged();
            drawWorld();
            printNewToasts();
        }
    }

    // ---- the client: keys and screens ----

    private static int keyCode(String name) {
        return switch (name.toLowerCase(Locale.ROOT)) {
            case "enter" -> GLFW.GLFW_KEY_ENTER;
            case "up" -> GLFW.GLFW_KEY_UP;
            case "down" -> GLFW.GLFW_KEY_DOWN;
            case "left" -> GLFW.GLFW_KEY_LEFT;
            case "right" -> GLFW.GLFW_KEY_RIGHT;
            case "pageup" -> GLFW.GLFW_KEY_PAGE_UP;
            case "pagedown" -> GLFW.GLFW_KEY_PAGE_DOWN;
            case "backspace" -> GLFW.GLFW_KEY_BACKSPACE;
            case "space" -> GLFW.GLFW_KEY_SPACE;
            case "[" -> GLFW.GLFW_KEY_LEFT_BRACKET;
            case "]" -> GLFW.GLFW_KEY_RIGHT_BRACKET;
            default -> {
                if (name.length() != 1 || !Character.isLetterOrDigit(name.charAt(0))) {
                    throw new IllegalArgumentException("Unknown key: " + name);
                }
                yield Character.toUpperCase(name.charAt(0));
            }
        };
    }

    /** Presses a key and holds it for the given ticks: a screen takes it when one is open, else the key bindings. */
    private void key(String name, int ticks) {
        int code = keyCode(name);
        if (client.screen != null) {
            // The screen gets only the press, never a release or a typed character, unlike the
            // game's keyboard handler, which sends all three.
            client.screen.keyPressed(new KeyEvent(code, 0, client.hasShiftDown() ? GLFW.GLFW_MOD_SHIFT : 0));
            return;
        }
        if (code >= '1' && code <= '9') {
            // Digit keys pick the hotbar slot directly, whatever the hotbar key bindings are set
            // to; in the game this goes through those rebindable bindings.
            player.getInventory().setSelectedSlot(code - '1');
        }
        InputConstants.Key key = InputConstants.Type.KEYSYM.getOrCreate(code);
        client.getWindow().setKeyDown(code, true);
        KeyMapping.click(key);
        KeyMapping.set(key, true);
        if (ticks <= 1) {
            tick(1);
        }
        for (int i = 0; ticks > 1 && i < ticks; i++) {
            // a key held for several ticks is held in real time, 20 ticks a second as the game runs
            long next = System.nanoTime() + 50_000_000L;
            tick(1);
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        client.getWindow().setKeyDown(code, false);
        KeyMapping.set(key, false);
    }

    private void showScreenIfChanged() {
        if (client.screen != shownScreen) {
            shownScreen = client.screen;
            if (shownScreen != null) {
                printScreen(shownScreen);
            }
        }
    }

    /**
     * The HUD as the player sees it (the registered HUD elements, drawn after each tick): a toast that has
     * just appeared is printed once. The mod's toasts draw a title line, then their body in this colour.
     */
    private static final int TOAST_BODY_COLOR = 0xFFE2E8F0;
    private List<String> toastsOnHud = List.of();
    private List<GuiGraphicsExtractor.DrawnText> hudDrawn = List.of();

    private void printNewToasts() {
        if (!joined || client.screen != null) {
            return; // a screen hides the HUD
        }
        GuiGraphicsExtractor hud = new GuiGraphicsExtractor(client.getWindow().getGuiScaledWidth(), client.getWindow().getGuiScaledHeight());
        HudElementRegistry.extractAll(hud, client.getDeltaTracker());
        List<GuiGraphicsExtractor.DrawnText> drawn = hud.drawnText();
        hudDrawn = drawn;
        List<String> toasts = new ArrayList<>();
        for (int i = 1; i < drawn.size(); i++) {
            if (drawn.get(i).color() == TOAST_BODY_COLOR) {
                toasts.add(plain(drawn.get(i - 1).text()).trim() + ": " + plain(drawn.get(i).text()).trim());
            }
        }
        for (String toast : toasts) {
            if (!toastsOnHud.contains(toast)) {
                out.accept("[toast] " + toast);
            }
        }
        toastsOnHud = toasts;
    }

    /**
     * The world pass of a frame, as the game draws it: each entity in the client level (but the player's own, the camera)
     * through the renderer registered for its type, then the level render callbacks ({@code END_MAIN}) with the camera at
     * the player's eyes. Kept for {@code hud}: the text drawn in the world and the vertices each render type received.
     */
    private final List<String> worldText = new ArrayList<>();
    private final Map<RenderType, Integer> worldVertices = new TreeMap<>(Comparator.comparing(RenderType::name));

    private void drawWorld() {
        if (!joined || client.level == null || client.player == null) {
            return;
        }
        worldText.clear();
        worldVertices.clear();
        LevelRenderState levelState = new LevelRenderState();
        CameraRenderState camera = levelState.cameraRenderState;
        camera.pos = client.player.getEyePosition();
        camera.orientation = new Quaternionf().rotationYXZ(-client.player.getYRot() * Mth.DEG_TO_RAD, client.player.getXRot() * Mth.DEG_TO_RAD, 0.0f);
        PoseStack poseStack = new PoseStack();
        float partialTick = client.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        SubmitNodeCollector collector = (pose, x, y, text, shadow, mode, light, color, background, outline) -> worldText.add(plain(text.text()).trim());
        for (Entity entity : client.level.entitiesForRendering()) {
            if (!entity.getUUID().equals(client.player.getUUID())) {
                EntityRenderState state = client.getEntityRenderDispatcher().extractEntity(entity, partialTick);
                client.getEntityRenderDispatcher().submit(state, camera, state.x - camera.pos.x, state.y - camera.pos.y, state.z - camera.pos.z,
                        poseStack, collector);
            }
        }
        Map<RenderType, Integer> before = new HashMap<>(client.renderBuffers().bufferSource().drawnVertices());
        LevelRenderEvents.END_MAIN.invoker().endMain(new LevelRenderContext() {
            @Override
            public LevelRenderState levelState() {
                return levelState;
            }

            @Override
            public PoseStack poseStack() {
                return poseStack;
            }
        });
        client.renderBuffers().bufferSource().drawnVertices().forEach((type, count) -> {
            if (count > before.getOrDefault(type, 0)) {
                worldVertices.put(type, count - before.getOrDefault(type, 0));
            }
        });
    }

    /** What the last frame drew: the HUD's text, the text drawn in the world and how many vertices each render type received. */
    private void printLastFrame() {
        List<String> lines = new ArrayList<>();
        if (client.screen != null) {
            lines.add("hud: hidden by the open screen");
        } else {
            for (GuiGraphicsExtractor.DrawnText text : hudDrawn) {
                lines.add("hud: " + plain(text.text()).trim());
            }
        }
        worldText.forEach(text -> lines.add("world text: " + text));
        worldVertices.forEach((type, count) -> lines.add("world " + type.name() + ": " + count + " vertices"));
        if (lines.isEmpty()) {
            lines.add("nothing drawn");
        }
        lines.forEach(out);
    }

    private void printScreen(Screen screen) {
        if (screen == null) {
            out.accept("No screen is open");
            return;
        }
        out.accept("=== " + plain(screen.getTitle().getString()) + " (" + screen.getClass().getSimpleName() + ") ===");
        // the pointer rests at the centre, where it is put when a screen opens
        GuiGraphicsExtractor graphics = draw(screen, screen.width / 2, screen.height / 2);
        Set<String> labels = new HashSet<>();
        screen.children().forEach(widget -> labels.add(plain(widget.getMessage().getString()).trim()));
        for (GuiGraphicsExtractor.DrawnText text : graphics.drawnText()) {
            String shown = plain(text.text()).trim();
            if (!shown.isEmpty() && !labels.contains(shown)) {
                out.accept("  " + shown);
            }
        }
        for (AbstractWidget widget : screen.children()) {
            if (widget.visible) {
                String label = plain(widget.getMessage().getString()).trim();
                out.accept("  [" + (widget instanceof EditBox box ? "edit " + label + ": " + box.getValue() : label) + "]"
                        + (widget.active ? "" : " (inactive)"));
            }
        }
        if (screen instanceof AbstractContainerScreen<?> containerScreen) {
            printSlots(containerScreen);
        }
    }

    /** The items shown in a container screen's slots (by the slot number that {@code slot <n>} clicks) and on the pointer. */
    private void printSlots(AbstractContainerScreen<?> screen) {
        for (Slot slot : screen.getMenu().slots) {
            if (slot.isActive() && slot.hasItem()) {
                out.accept("  slot " + slot.index + ": " + stackText(slot.getItem()));
            }
        }
        if (!screen.getMenu().getCarried().isEmpty()) {
            out.accept("  on the pointer: " + stackText(screen.getMenu().getCarried()));
        }
    }

    private static String stackText(ItemStack stack) {
        return stack.getCount() + " " + plain(stack.getHoverName().getString());
    }

    /** Runs an input with shift held down (for {@code shift} at the end of a line). */
    private void withShift(boolean shift, Runnable input) {
        if (shift) {
            client.getWindow().setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, true);
        }
        try {
            input.run();
        } finally {
            client.getWindow().setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, false);
        }
    }

    /** Clicks slot n of the open container screen where it is drawn: the screen sends the click to the server's menu. */
    private void clickSlot(int index) {
        if (!(client.screen instanceof AbstractContainerScreen<?> screen)) {
            out.accept("No container screen is open");
            return;
        }
        if (index < 0 || index >= screen.getMenu().slots.size() || !screen.getMenu().slots.get(index).isActive()) {
            out.accept("No slot " + index + " on this screen");
            return;
        }
        Slot slot = screen.getMenu().slots.get(index);
        screen.mouseClicked(new MouseButtonEvent(screen.getGuiLeft() + slot.x + 8, screen.getGuiTop() + slot.y + 8, 0), false);
    }

    private static GuiGraphicsExtractor draw(Screen screen, int mouseX, int mouseY) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(screen.width, screen.height);
        screen.extractBackground(graphics, mouseX, mouseY, 0.0f);
        screen.extractRenderState(graphics, mouseX, mouseY, 0.0f);
        return graphics;
    }

    /** {@code click <label> [shift|right]}: with shift held, or with the right mouse button. */
    private void click(String text) {
        String last = text.substring(text.lastIndexOf(' ') + 1);
        boolean modified = text.contains(" ") && (last.equals("shift") || last.equals("right"));
        String label = modified ? text.substring(0, text.lastIndexOf(' ')).trim() : text;
        withShift(last.equals("shift") && modified, () -> click(label, last.equals("right") && modified ? 1 : 0));
    }

    private void click(String label, int button) {
        Screen screen = client.screen;
        if (screen == null) {
            out.accept("No screen is open");
            return;
        }
        AbstractWidget found = null;
        for (AbstractWidget widget : screen.children()) {
            String shown = plain(widget.getMessage().getString()).trim();
            if (widget.visible && widget.active && shown.equalsIgnoreCase(label)) {
                found = widget;
                break;
            }
            if (found == null && widget.visible && shown.toLowerCase(Locale.ROOT).contains(label.toLowerCase(Locale.ROOT))) {
                found = widget;
            }
        }
        if (found == null && clickDrawnText(screen, label, button)) {
            return;
        }
        if (found == null || !found.active) {
            out.accept(found == null ? "No widget labelled " + label : label + " is inactive");
            return;
        }
        screen.mouseClicked(new MouseButtonEvent(found.getX() + found.getWidth() / 2.0, found.getY() + found.getHeight() / 2.0, button), false);
    }

    /** A label drawn on the screen (not a widget, e.g. a slice of a wheel): the mouse moves onto it (a frame is drawn there) and clicks. */
    private boolean clickDrawnText(Screen screen, String label, int button) {
        GuiGraphicsExtractor graphics = draw(screen, screen.width / 2, screen.height / 2);
        GuiGraphicsExtractor.DrawnText target = null;
        for (GuiGraphicsExtractor.DrawnText text : graphics.drawnText()) {
            String shown = plain(text.text()).trim();
            if (shown.equalsIgnoreCase(label)) {
                target = text;
                break;
            }
            if (target == null && shown.toLowerCase(Locale.ROOT).contains(label.toLowerCase(Locale.ROOT))) {
                target = text;
            }
        }
        if (target == null) {
            return false;
        }
        int x = target.x() + client.font.width(target.text()) / 2;
        int y = target.y() + 4;
        draw(screen, x, y);
        if (!screen.mouseClicked(new MouseButtonEvent(x, y, button), false)) {
            out.accept("Nothing to click at " + label);
        }
        return true;
    }

    private void type(String text) {
        Screen screen = client.screen;
        EditBox target = null;
        for (AbstractWidget widget : screen == null ? List.<AbstractWidget>of() : screen.children()) {
            if (widget instanceof EditBox box && widget.visible && (target == null || box.isFocused())) {
                target = box;
            }
        }
        if (target == null) {
            out.accept("No text box to type in");
            return;
        }
        target.insertText(text);
    }

    private void use(String[] words) {
        boolean sneak = words[words.length - 1].equals("sneak");
        int count = sneak ? words.length - 1 : words.length;
        ItemStack stack = player.getItemInHand(InteractionHand.MAIN_HAND);
        player.setShiftKeyDown(sneak);
        try {
            if (count >= 3 && words[1].equals("entity")) {
                Entity target = player.level().getEntity(Integer.parseInt(words[2]));
                if (target == null) {
                    out.accept("No entity with id " + words[2]);
                    return;
                }
                player.interactOn(target, InteractionHand.MAIN_HAND);
            } else if (count >= 4) {
                BlockPos pos = BlockPos.containing(coordinate(words[1], player.getX()), coordinate(words[2], player.getY()),
                        coordinate(words[3], player.getZ()));
                // The click always lands on the block's top face at its centre, where the game
                // uses the face and point under the crosshair.
                BlockHitResult hit = new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5), Direction.UP, pos, false);
                player.gameMode.useItemOn(player, player.level(), stack, InteractionHand.MAIN_HAND, hit);
            } else {
                player.gameMode.useItem(player, player.level(), stack, InteractionHand.MAIN_HAND);
            }
        } finally {
            player.setShiftKeyDown(false);
        }
    }

    private void printBots() {
        List<String> lines = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof LanrerexEntity bot && !bot.isRemoved()) {
                    List<String> bag = new ArrayList<>();
                    for (ItemStack stack : bot.getBotInventory()) {
                        if (!stack.isEmpty()) {
                            bag.add(stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath());
                        }
                    }
                    lines.add(String.format(Locale.ROOT, "bot %d %s at %.1f %.1f %.1f in %s task=%s health=%.1f food=%d level=%d bag=%s",
                            bot.getId(), plain(bot.getName().getString()), bot.getX(), bot.getY(), bot.getZ(),
                            level.dimension().identifier().getPath(), bot.getTaskName(), bot.getHealth(), bot.getFood(),
                            bot.getBotLevel(), bag));
                }
            }
        }
        if (lines.isEmpty()) {
            lines.add("no companions");
        }
        lines.forEach(out);
    }

    // ---- the few vanilla commands that set up a world ----

    private static double coordinate(String text, double origin) {
        if (text.startsWith("~")) {
            return origin + (text.length() > 1 ? Double.parseDouble(text.substring(1)) : 0.0);
        }
        return Double.parseDouble(text);
    }

    private static BlockPos blockPos(String[] a, int from, Vec3 origin) {
        return BlockPos.containing(coordinate(a[from], origin.x), coordinate(a[from + 1], origin.y), coordinate(a[from + 2], origin.z));
    }

    private static Identifier id(String text) {
        Identifier id = Identifier.tryParse(text);
        if (id == null) {
            throw new IllegalArgumentException("Invalid id: " + text);
        }
        return id;
    }

    /** Parses {@code minecraft:oak_log[axis=x]}. */
    private static BlockState blockState(String text) {
        int bracket = text.indexOf('[');
        Block block = BuiltInRegistries.BLOCK.getOptional(id(bracket < 0 ? text : text.substring(0, bracket)))
                .orElseThrow(() -> new IllegalArgumentException("Unknown block: " + text));
        BlockState state = block.defaultBlockState();
        if (bracket >= 0 && text.endsWith("]")) {
            for (String pair : text.substring(bracket + 1, text.length() - 1).split(",")) {
                String[] kv = pair.split("=", 2);
                for (Property<?> property : state.getProperties()) {
                    if (kv.length == 2 && property.getName().equals(kv[0].trim())) {
                        state = withValue(state, property, kv[1].trim());
                    }
                }
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value) {
        return property.getValue(value).map(v -> state.setValue(property, v))
                .orElseThrow(() -> new IllegalArgumentException("Bad value " + value + " for " + property.getName()));
    }

    private ServerPlayer target(CommandSourceStack src, String name) {
        // Both @s and @p mean the source's own player, and other selectors such as @a are looked
        // up as player names; in the game @p is the player nearest the source position.
        if (name.equals("@s") || name.equals("@p")) {
            return src.getPlayer();
        }
        ServerPlayer found = server.getPlayerList().getPlayerByName(name);
        if (found == null) {
            throw new IllegalArgumentException("No player was found");
        }
        return found;
    }

    private interface VanillaCommand {
        String run(CommandSourceStack src, String[] args);
    }

    private void vanilla(CommandDispatcher<CommandSourceStack> dispatcher, String name, VanillaCommand command) {
        // Each command takes the rest of the line as one greedy string split on whitespace, so it
        // has no typed arguments or completions, and a bad argument is reported with the
        // exception's message instead of a syntax error with a cursor position as in the game.
        dispatcher.register(Commands.literal(name).requires(src -> src.permissions().hasPermission(
                        net.minecraft.server.permissions.Permissions.COMMANDS_GAMEMASTER))
                .then(Commands.argument("args", StringArgumentType.greedyString()).executes(ctx -> {
                    CommandSourceStack src = ctx.getSource();
                    try {
                        String done = command.run(src, StringArgumentType.getString(ctx, "args").trim().split("\\s+"));
                        src.sendSuccess(() -> Component.literal(done), false);
                        return 1;
                    } catch (RuntimeException e) {
                        src.sendFailure(Component.literal(e.getMessage() == null ? e.toString() : e.getMessage()));
                        return 0;
                    }
                })));
    }

    private void registerVanillaCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        vanilla(dispatcher, "setblock", (src, a) -> {
            BlockPos pos = blockPos(a, 0, src.getPosition());
            src.getLevel().setBlock(pos, blockState(a[3]), Block.UPDATE_ALL);
            return "Changed the block at " + pos.toShortString();
        });
        vanilla(dispatcher, "fill", (src, a) -> {
            BlockPos from = blockPos(a, 0, src.getPosition());
            BlockPos to = blockPos(a, 3, src.getPosition());
            BlockState state = blockState(a[6]);
            int count = 0;
            // No block count limit is checked, unlike the game's /fill, which refuses an area
            // larger than its limit.
            for (BlockPos pos : BlockPos.betweenClosed(from, to)) {
                src.getLevel().setBlock(pos, state, Block.UPDATE_ALL);
                count++;
            }
            return "Successfully filled " + count + " block(s)";
        });
        vanilla(dispatcher, "give", (src, a) -> {
            ServerPlayer receiver = target(src, a[0]);
            Item item = BuiltInRegistries.ITEM.getOptional(id(a[1]))
                    .orElseThrow(() -> new IllegalArgumentException("Unknown item: " + a[1]));
            // The count is not bounded here: zero or a negative number gives nothing yet is still
            // reported, and no upper cap applies, while the game's /give takes counts from 1 up to
            // 100 stacks.
            int count = a.length > 2 ? Integer.parseInt(a[2]) : 1;
            int left = count;
            while (left > 0) {
                ItemStack stack = new ItemStack(item, Math.min(left, new ItemStack(item).getMaxStackSize()));
                left -= stack.getCount();
                if (!receiver.getInventory().add(stack)) {
                    receiver.drop(stack, false);
                }
            }
            return "Gave " + count + " [" + plain(new ItemStack(item).getHoverName().getString()) + "] to " + receiver.getName().getString();
        });
        // /item replace block <x y z> container.<n> with <item> [count]
        vanilla(dispatcher, "item", (src, a) -> {
            if (a.length < 8 || !a[0].equals("replace") || !a[1].equals("block") || !a[5].startsWith("container.")
                    || !a[6].equals("with")) {
                throw new IllegalArgumentException("Usage: /item replace block <x y z> container.<n> with <item> [count]");
            }
            BlockPos pos = blockPos(a, 2, src.getPosition());
            if (!(src.getLevel().getBlockEntity(pos) instanceof net.minecraft.world.Container container)) {
                throw new IllegalArgumentException("Target block is not a container");
            }
            int slot = Integer.parseInt(a[5].substring("container.".length()));
            if (slot < 0 || slot >= container.getContainerSize()) {
                throw new IllegalArgumentException("Target block has no slot " + a[5]);
            }
            Item item = BuiltInRegistries.ITEM.getOptional(id(a[7]))
                    .orElseThrow(() -> new IllegalArgumentException("Unknown item: " + a[7]));
            ItemStack stack = new ItemStack(item, a.length > 8 ? Integer.parseInt(a[8]) : 1);
            container.setItem(slot, stack);
            return "Replaced a slot at " + pos.toShortString() + " with " + stack.getCount() + " ["
                    + plain(stack.getHoverName().getString()) + "]";
        });
        vanilla(dispatcher, "gamemode", (src, a) -> {
            GameType type = GameType.valueOf(a[0].toUpperCase(Locale.ROOT));
            ServerPlayer receiver = a.length > 1 ? target(src, a[1]) : src.getPlayer();
            receiver.setGameMode(type);
            return "Set " + receiver.getName().getString() + "'s game mode to " + a[0].toLowerCase(Locale.ROOT);
        });
        vanilla(dispatcher, "summon", (src, a) -> {
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id(a[0]))
                    .orElseThrow(() -> new IllegalArgumentException("Unknown entity: " + a[0]));
            Vec3 origin = src.getPosition();
            Entity entity = type.create(src.getLevel(), EntitySpawnReason.COMMAND);
            if (entity == null) {
                throw new IllegalArgumentException("Unable to summon entity");
            }
            // Coordinates are used only when all three are given, and anything after them is
            // ignored, where the game's /summon would apply NBT data there.
            entity.snapTo(a.length > 3 ? coordinate(a[1], origin.x) : origin.x, a.length > 3 ? coordinate(a[2], origin.y) : origin.y,
                    a.length > 3 ? coordinate(a[3], origin.z) : origin.z, 0.0f, 0.0f);
            src.getLevel().addFreshEntity(entity);
            return "Summoned new " + plain(entity.getName().getString()) + " (id " + entity.getId() + ")";
        });
        vanilla(dispatcher, "tp", (src, a) -> {
            Entity mover = src.getEntity();
            Vec3 origin = src.getPosition();
            // Only the source entity can move: a first argument naming who to teleport, as in the
            // game's tp <targets> <location>, is read as a coordinate here, and with two arguments
            // the second is ignored.
            if (a.length >= 3) {
                mover.teleportTo(coordinate(a[0], origin.x), coordinate(a[1], origin.y), coordinate(a[2], origin.z));
            } else {
                Entity destination = target(src, a[0]);
                mover.teleportTo(destination.getX(), destination.getY(), destination.getZ());
            }
            return String.format(Locale.ROOT, "Teleported %s to %.1f, %.1f, %.1f", mover.getName().getString(), mover.getX(), mover.getY(), mover.getZ());
        });
    }
}
