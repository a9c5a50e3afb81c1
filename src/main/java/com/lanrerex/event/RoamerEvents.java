/*
 * Connects server lifecycle, connection, damage, death and chat events to the companion bots, and
 * keeps the per-player state those hooks share. Two UUID-keyed maps hold each player's AI
 * preferences and the time of the last no-bot hint. Both lose a player's entry on logout and are
 * emptied when the server stops. A one-time gift flag is kept in server-wide SavedData on the
 * overworld, and readers and writers always work on copies. Chat flows from whitespace stripping,
 * through bot lookup and route classification, to one of three outcomes: stopping the bot,
 * forwarding to the owner's AI client, or local keyword parsing into a chain of tasks.
 */
package com.lanrerex.event;

import com.lanrerex.Lanrerex;
import com.lanrerex.ai.RoamerTask;
import com.lanrerex.ai.SkillTier;
import com.lanrerex.ai.SquadCoordinator;
import com.lanrerex.ai.path.ContinentalPathPlanner;
import com.lanrerex.ai.tasks.BodyguardTask;
import com.lanrerex.ai.tasks.HouseBuilder;
import com.lanrerex.ai.tasks.MineTask;
import com.lanrerex.ai.tasks.Tasks;
import com.lanrerex.command.LanrerexCommand;
import com.lanrerex.core.ChatRoutingPolicy;
import com.lanrerex.entity.LanrerexEntity;
import com.lanrerex.network.LanrerexNetwork;
import com.lanrerex.schematic.SchemReader;
import com.lanrerex.schematic.SchemWatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;

/**
 * The lifecycle, connection, damage, death and chat hooks only fire after register() has been
 * called.
 */
public class RoamerEvents {

    // ── Per-player persistent NBT ─────────
    private static final String WAND_GIFT_TAG = "lanrerex_received_wand";
    /**
     * Used as the path of the SavedData identifier in FACTORY, under the lanrerex namespace.
     */
    private static final String SAVED_DATA_KEY = "lanrerex_player_data";

    /**
     * Server-wide store with one CompoundTag per player, serialized as a single "Players" compound
     * whose keys are UUID strings.
     */
    public static final class PlayerPersistentSavedData extends SavedData {

        /**
         * Keys are UUID.toString() values. The tags are owned by this store, so code outside the
         * class only ever receives copies.
         */
        private final Map<String, CompoundTag> perPlayer = new HashMap<>();

        /**
         * A null tag, a missing "Players" entry or one that is not a compound yields an empty
         * store. Player entries that are not compounds are skipped, and each kept entry is copied
         * so later edits to the input tag cannot change stored state.
         */
        public static PlayerPersistentSavedData load(CompoundTag compoundTag) {
            PlayerPersistentSavedData data = new PlayerPersistentSavedData();
            if (compoundTag != null && compoundTag.getCompound("Players").isPresent()) {
                CompoundTag players = compoundTag.getCompoundOrEmpty("Players");
                for (String key : players.keySet()) {
                    if (players.getCompound(key).isPresent()) {
                        data.perPlayer.put(key, players.getCompoundOrEmpty(key).copy());
                    }
                }
            }
            return data;
        }

        /**
         * Writes into the given tag, or a new one when it is null, and copies every player tag so
         * the written NBT does not share objects with the live map.
         */
        public CompoundTag save(CompoundTag compoundTag) {
            CompoundTag out = compoundTag != null ? compoundTag : new CompoundTag();
            CompoundTag players = new CompoundTag();
            for (Map.Entry<String, CompoundTag> e : perPlayer.entrySet()) {
                players.put(e.getKey(), e.getValue().copy());
            }
            out.put("Players", players);
            return out;
        }

        /**
         * Returns the live stored tag and inserts an empty one for an unknown player without
         * calling setDirty, so a new empty entry is only persisted after a later put.
         */
        public CompoundTag getOrCreate(UUID playerId) {
            return perPlayer.computeIfAbsent(playerId.toString(), k -> new CompoundTag());
        }

        /**
         * Fresh worlds use the no-argument constructor, and the codec round-trips through load and
         * save so disk format and in-memory map stay in step.
         */
        public static final SavedDataType<PlayerPersistentSavedData> FACTORY = new SavedDataType<>(Identifier.fromNamespaceAndPath("lanrerex", SAVED_DATA_KEY), PlayerPersistentSavedData::new, CompoundTag.CODEC.xmap(PlayerPersistentSavedData::load, d -> d.save(new CompoundTag())), null);

        /**
         * Stores a copy so the caller can keep editing its own tag, turns null into an empty tag,
         * and marks the data dirty so it is written at the next world save.
         */
        public void put(UUID playerId, CompoundTag tag) {
            perPlayer.put(playerId.toString(), tag == null ? new CompoundTag() : tag.copy());
            setDirty();
        }
    }

    /**
     * Read from SavedData or create fresh per-player NBT.
     * Only read/write this on the server thread (server-only data storage).
     */
    public static CompoundTag getPlayerPersistedData(Player player) {
        // On the client, or with no player, a detached empty tag is returned, so anything written
        // to it is never stored.
        if (player == null || player.level().isClientSide()) {
            return new CompoundTag();
        }
        MinecraftServer server = player.level().getServer();
        if (server == null)
            return new CompoundTag();
        // Storage always lives on the overworld, whatever dimension the player is in, so each
        // player has exactly one record.
        PlayerPersistentSavedData storage = server.overworld().getDataStorage().computeIfAbsent(PlayerPersistentSavedData.FACTORY);
        // A copy is returned, so edits only take effect once passed to savePlayerPersistedData.
        return storage.getOrCreate(player.getUUID()).copy();
    }

    /**
     * Persist copied per-player NBT back to server-only SavedData storage.
     */
    public static void savePlayerPersistedData(Player player, CompoundTag data) {
        if (player == null || player.level().isClientSide()) {
            return;
        }
        MinecraftServer server = player.level().getServer();
        if (server == null)
            return;
        PlayerPersistentSavedData storage = server.overworld().getDataStorage().computeIfAbsent(PlayerPersistentSavedData.FACTORY);
        // put copies the tag again and marks the store dirty.
        storage.put(player.getUUID(), data);
    }

    /**
     * Returns true if this hurt event should wake protector bots for the owner.
     * Skips owner self-inflicted damage and environmental (no living attacker).
     */
    public static boolean shouldTriggerOwnerHurt(LivingEntity hurtEntity, DamageSource source, float amount) {
        // Writing !(amount > 0.0f) rather than amount <= 0 also rejects NaN amounts.
        if (!(hurtEntity instanceof ServerPlayer player) || source == null || !(amount > 0.0f)) {
            return false;
        }
        // Damage with no living causing entity, such as falling or drowning, never wakes the bots.
        if (!(source.getEntity() instanceof LivingEntity attacker)) {
            return false;
        }
        // Hits from any bot, or from the player themselves, are ignored, so bots never turn on one
        // another for a stray hit.
        if (attacker instanceof LanrerexEntity || attacker == player) {
            return false;
        }
        // Damage the player cannot take at all is not treated as a hurt owner.
        if (player.isInvulnerableTo(player.level(), source)) {
            return false;
        }
        // A raised shield facing the source absorbs the whole amount and leaves no damage, so the
        // owner is not treated as hurt. The facing is only read here: the hit itself blocks after
        // this hook, and applyItemBlocking would wear the shield a second time.
        Vec3 from = source.getSourcePosition();
        // Only the horizontal direction from player to source is compared with the head facing.
        // Example: with head yaw 0 the facing is (0,0,1). A source 5 blocks toward +Z gives a dot
        // of 1 and counts as blocked, while one toward -Z gives -1 and counts as a hurt owner. A
        // source exactly above the player normalizes to the zero vector, whose dot is 0, so it is
        // not blocked.
        if (player.isBlocking() && !source.is(DamageTypeTags.BYPASSES_SHIELD) && from != null
                && from.subtract(player.position()).multiply(1.0, 0.0, 1.0).normalize()
                        .dot(Vec3.directionFromRotation(0.0F, player.getYHeadRot())) > 0.0) {
            return false;
        }
        // A non-player attacker always triggers; another player triggers only when team or PvP
        // rules let this player harm them.
        return !(attacker instanceof Player otherPlayer) || player.canHarmPlayer(otherPlayer);
    }

    /**
     * Call once at mod initialization. Each call adds another set of listeners, so calling it
     * twice would handle every event twice.
     */
    public static void register() {
        ServerLifecycleEvents.SERVER_STARTED.register(RoamerEvents::onServerStarted);
        ServerLifecycleEvents.SERVER_STOPPING.register(RoamerEvents::onServerStopping);
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> onPlayerLoggedIn(handler.getPlayer()));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> onPlayerLoggedOut(handler.getPlayer()));

        // Owner took damage
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            if (shouldTriggerOwnerHurt(entity, source, amount)) {
                onOwnerHurt(entity, source);
            }
            return true;
        });

        // A bot died (sad mood for nearby bots)
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, damageSource) -> onDeath(entity));

        // Chat is passed to the bot handler and never cancelled.
        ServerMessageEvents.ALLOW_CHAT_MESSAGE.register((message, sender, params) -> {
            onServerChat(sender, message.signedContent());
            return true;
        });
    }

    // ── Regex for parsing coordinate patterns in Arabic/English chat ─────────
    private static final Pattern COORD_3D = Pattern.compile("(-?\\d+)\\s+(-?\\d+)\\s+(-?\\d+)");
    /**
     * Only used when no three-number run is present, for example "go 100 -20".
     */
    private static final Pattern COORD_2D = Pattern.compile("(-?\\d+)\\s+(-?\\d+)");

    /**
     * Multi-step chain splitter.
     * Splits on Arabic ("ثم", "وبعدين", ...) and English ("then", "and then") connectors
     * into sequential, ordered objectives.
     */
    private static final Pattern CHAIN_SPLIT = Pattern.compile("\\s+(?:and\\s+then|then|ثم|وبعدين|وبعدها|بعدها)\\s+", Pattern.CASE_INSENSITIVE);

    /**
     * A player is told at most once per 20 seconds that no bot was found for them.
     */
    private static final long NO_BOT_HINT_COOLDOWN_MS = 20_000L;

    /**
     * aiReady gates AI routing, listenAllChat makes unaddressed chat eligible, and reactiveEvents
     * is only honored together with aiReady.
     */
    public record PlayerAiPrefs(boolean aiReady, boolean listenAllChat, boolean reactiveEvents) {
    }

    /**
     * A player with no entry is treated as having every flag false. Entries come only from
     * updatePlayerAiStatus.
     */
    private static final Map<UUID, PlayerAiPrefs> PLAYER_AI_PREFS = new ConcurrentHashMap<>();
    /**
     * Holds the wall-clock millisecond time of the last hint actually sent to each player.
     */
    private static final Map<UUID, Long> NO_BOT_HINT_LAST_MS = new ConcurrentHashMap<>();

    /**
     * addressedToBot and nearQuestion are merged into one flag, so the classifier cannot tell a
     * name wake from a nearby question.
     */
    public static ChatRoutingPolicy.RouteAction evaluateChatRouting(String rawMessage, boolean aiReady, boolean listenAllChat, boolean addressedToBot, boolean nearQuestion) {
        return ChatRoutingPolicy.classify(rawMessage, aiReady, listenAllChat, addressedToBot || nearQuestion);
    }

    /**
     * True for a message that starts with "bot", "lanrerex" or an Arabic vocative prefix, for an
     * emergency stop phrase, or for one containing any Arabic command keyword. Blank text and
     * slash commands are never addressed.
     */
    public static boolean isAddressedWithoutBot(String rawMessage) {
        if (rawMessage == null) {
            return false;
        }
        String trimmed = ChatRoutingPolicy.stripUnicodeWhitespace(rawMessage);
        if (trimmed.isEmpty() || trimmed.startsWith("/")) {
            return false;
        }
        String lower = trimmed.toLowerCase(Locale.ROOT);
        return ChatRoutingPolicy.startsWithWordPrefix(lower, "bot") || ChatRoutingPolicy.startsWithWordPrefix(lower, "lanrerex") || lower.equals("bot") || lower.equals("lanrerex") || ChatRoutingPolicy.startsWithWordPrefix(trimmed, "يا") || ChatRoutingPolicy.isEmergencyStop(trimmed) || containsArabicCommandKeyword(trimmed);
    }

    /**
     * With AI not ready no hint is due. With listenAllChat on, any non-command text qualifies;
     * otherwise the text must be addressed to a bot.
     */
    public static boolean shouldSendNoBotAiHint(String rawMessage, boolean aiReady, boolean listenAllChat) {
        if (!aiReady || rawMessage == null) {
            return false;
        }
        String trimmed = ChatRoutingPolicy.stripUnicodeWhitespace(rawMessage);
        if (trimmed.isEmpty() || trimmed.startsWith("/")) {
            return false;
        }
        return listenAllChat || isAddressedWithoutBot(trimmed);
    }

    /**
     * compute updates the entry atomically per key, and the one-element array carries the verdict
     * out of the lambda. Example with a 20000 ms cooldown and prev 1000: at 15000 the elapsed
     * 14000 is inside the window, so false is returned and prev is kept. At 21000 the elapsed
     * 20000 is not below the cooldown, so true is returned and 21000 is stored. A negative elapsed
     * counts as expired.
     */
    public static boolean tryConsumeNoBotHintCooldown(UUID playerId, long nowMs, long cooldownMs) {
        if (playerId == null) {
            return false;
        }
        // A zero or negative cooldown always allows the hint and records no timestamp.
        if (cooldownMs <= 0L) {
            return true;
        }
        boolean[] consumed = { false };
        NO_BOT_HINT_LAST_MS.compute(playerId, (id, prev) -> {
            if (prev != null) {
                long elapsed = nowMs - prev;
                if (elapsed >= 0L && elapsed < cooldownMs) {
                    consumed[0] = false;
                    return prev;
                }
            }
            consumed[0] = true;
            return nowMs;
        });
        return consumed[0];
    }

    public static void clearNoBotHintCooldowns() {
        NO_BOT_HINT_LAST_MS.clear();
    }

    @SuppressWarnings("unused")
    public static void updatePlayerAiStatus(UUID playerId, boolean aiReady, boolean listenAllChat, boolean reactiveEvents) {
        if (playerId != null) {
            PLAYER_AI_PREFS.put(playerId, new PlayerAiPrefs(aiReady, listenAllChat, reactiveEvents));
        }
    }

    public static boolean isPlayerAiReady(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        // A player who never sent a status counts as not ready.
        PlayerAiPrefs p = PLAYER_AI_PREFS.get(player.getUUID());
        return p != null && p.aiReady();
    }

    /**
     * Reactive voice/chat reactions (server broadcasts, ambient AI messages).
     * Requires the player's AI to be ready and reactive events to be enabled.
     */
    public static boolean isPlayerReactiveVoiceEnabled(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        PlayerAiPrefs p = PLAYER_AI_PREFS.get(player.getUUID());
        return p != null && p.aiReady() && p.reactiveEvents();
    }

    @SuppressWarnings("BusyWait")
    public static void onServerStarted(MinecraftServer server) {
        SchemWatcher watcher = SchemWatcher.getInstance();
        watcher.addListener(ev -> {
            String msg = ev.type() == SchemWatcher.EventType.ADDED ? "New schematic detected: §a" + ev.name() + "§r — use §e/lanrerex buildchem " + ev.name() : "Schematic removed: §c" + ev.name();
            // The broadcast is handed to the server thread with execute, so the player list is
            // only touched there whichever thread raised the watcher event.
            server.execute(() -> server.getPlayerList().getPlayers().forEach(p -> p.sendSystemMessage(Component.literal("§6[Lanrerex]§r " + msg))));
        });
        watcher.start();

        // Folder scan and message: background thread (Java I/O isolated from server
        // thread)
        Thread thread = new Thread(() -> {
            try {
                // The 3 second pause gives players time to join before the report. An interrupt
                // simply ends the wait early and the scan still runs.
                Thread.sleep(3000);
            } catch (InterruptedException ignored) {
            }
            File folder = watcher.getFolder();
            List<String> list = SchemReader.listSchematics(folder);
            server.execute(() -> {
                if (list.isEmpty()) {
                    server.getPlayerList().getPlayers().forEach(p -> p.sendSystemMessage(Component.literal("§6[Lanrerex]§r Schematics folder: §e" + folder.getAbsolutePath() + "§r — No .schem files yet.")));
                } else {
                    // Each name is separated by a reset, a comma and a green code, so ["a", "b"]
                    // becomes "a§r, §ab" after the leading green code.
                    String joined = String.join("§r, §a", list);
                    server.getPlayerList().getPlayers().forEach(p -> {
                        p.sendSystemMessage(Component.literal("§6[Lanrerex]§r Found §b" + list.size() + "§r schematic(s): §a" + joined));
                        p.sendSystemMessage(Component.literal("  Use §e/lanrerex buildchem <name>§r or §e/lanrerex menu"));
                    });
                }
            });
        }, "Lanrerex-StartupInfo");
        // As a daemon, the thread cannot keep the JVM running if the server shuts down during the
        // pause.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Stops the watcher and clears every static cache, so a server started again in the same JVM
     * begins with no stale players or cooldowns.
     */
    public static void onServerStopping(MinecraftServer server) {
        SchemWatcher.getInstance().stop();
        ContinentalPathPlanner.clearAll();
        PLAYER_AI_PREFS.clear();
        NO_BOT_HINT_LAST_MS.clear();
        LanrerexCommand.CommandPolicy.clearScanCooldowns();
    }

    /**
     * Drops the player's preferences, hint timestamp and scan cooldown, so rejoining starts with
     * AI treated as not ready until a new status arrives.
     */
    public static void onPlayerLoggedOut(Player player) {
        if (player != null) {
            UUID uid = player.getUUID();
            PLAYER_AI_PREFS.remove(uid);
            NO_BOT_HINT_LAST_MS.remove(uid);
            LanrerexCommand.CommandPolicy.clearScanCooldown(uid);
        }
    }

    public static void onPlayerLoggedIn(Player player) {
        // Per-player NBT: first-login Commander Wand gift
        if (player != null && !player.level().isClientSide()) {
            CompoundTag data = getPlayerPersistedData(player);
            // The gift is given only when neither the SavedData flag nor the entity tag is set, so
            // either one alone blocks a second wand.
            if (!data.getBooleanOr(WAND_GIFT_TAG, false) && !player.entityTags().contains(WAND_GIFT_TAG)) {
                // Both markers are written before the item is added.
                data.putBoolean(WAND_GIFT_TAG, true);
                savePlayerPersistedData(player, data);
                player.addTag(WAND_GIFT_TAG);
                player.getInventory().add(new ItemStack(Lanrerex.COMMANDER_WAND.get()));
                player.sendSystemMessage(Component.literal("§6✦ [Lanrerex v2.1.0 — Two-Way Mic Voice [Z] + Live AI Vision + Cloud TTS & 1:1 Survival]§r You received a §eCommander Wand§r! Press §bG§r → §d✦ Voice§r for Gemini AI, talk via Chat (§fT§r, no §f/§r) or hold §bZ§r for Push-to-Talk Mic, or tap §bX§r to 3D Ping!"));
            }
        }
    }

    /**
     * Recalls every living bot within 28 blocks of the owner's bounding box that trusts the owner,
     * and sets it on the attacker. The attacker checks are repeated because this method is public
     * and may be called without shouldTriggerOwnerHurt.
     */
    public static void onOwnerHurt(LivingEntity hurtEntity, DamageSource source) {
        if (hurtEntity instanceof ServerPlayer player && source != null && source.getEntity() instanceof LivingEntity attacker) {
            if (attacker instanceof LanrerexEntity || attacker == player)
                return;
            ServerLevel level = player.level();
            level.getEntitiesOfClass(LanrerexEntity.class, player.getBoundingBox().inflate(28), bot -> bot.isAlive() && bot.isTrustedBy(player)).forEach(bot -> {
                // Bots already running a BodyguardTask keep it rather than being switched to a
                // plain attack.
                if (!(bot.getCurrentTask() instanceof BodyguardTask)) {
                    bot.giveTask(Tasks.attackEntity(attacker));
                }
            });
        }
    }

    // ── Chat handler: AI routing + local keyword fallback ──────────────────────
    public static void onServerChat(ServerPlayer player, String rawText) {
        if (player == null)
            return;

        String raw = ChatRoutingPolicy.stripUnicodeWhitespace(rawText);
        // Slash commands go to the command dispatcher and are never read as natural language.
        if (raw.isEmpty() || raw.startsWith("/")) {
            return; // commands: handled by Brigadier, not chat NL
        }

        // A missing preference entry means AI not ready and not listening to all chat.
        PlayerAiPrefs prefs = PLAYER_AI_PREFS.get(player.getUUID());
        boolean aiReady = prefs != null && prefs.aiReady();
        boolean listenAll = prefs != null && prefs.listenAllChat();

        ServerLevel level = player.level();
        LanrerexEntity bot = LanrerexCommand.findForPlayer(level, player);
        if (bot == null) {
            // The cooldown is only consumed when a hint is actually due, because the && skips
            // tryConsumeNoBotHintCooldown when shouldSendNoBotAiHint is false.
            if (shouldSendNoBotAiHint(raw, aiReady, listenAll) && tryConsumeNoBotHintCooldown(player.getUUID(), System.currentTimeMillis(), NO_BOT_HINT_COOLDOWN_MS)) {
                level.getServer().execute(() -> player.sendSystemMessage(Component.translatable("message.lanrerex.ai_no_bot_hint")));
            }
            return;
        }

        String lower = raw.toLowerCase(Locale.ROOT);
        // The bot's display name, stripped and lowercased, is the wake word for named address and
        // prefix stripping.
        String botName = ChatRoutingPolicy.stripUnicodeWhitespace(bot.getName().getString()).toLowerCase(Locale.ROOT);
        boolean namedWake = ChatRoutingPolicy.matchesNamedWake(raw, botName);
        boolean addressed = namedWake || containsArabicCommandKeyword(raw);
        // A question counts as near only in the same level and within 24 blocks (576 squared),
        // ending in an ASCII or Arabic question mark. For example, "where are you?" at 20 blocks
        // qualifies.
        boolean nearQuestion = bot.level() == level && bot.distanceToSqr(player) <= 24D * 24D && (raw.endsWith("?") || raw.endsWith("؟"));

        ChatRoutingPolicy.RouteAction route = evaluateChatRouting(raw, aiReady, listenAll, addressed, nearQuestion);

        switch (route) {
            // Stops the bot and empties its task queue on the server thread.
            case EMERGENCY_STOP -> level.getServer().execute(() -> {
                bot.stopAllTasks();
                bot.msgOwner("§eUnderstood! Stopping current task & clearing queue.");
            });
            case ROUTE_TO_AI -> {
                // The wake prefix is removed before forwarding, so "botname dig here" reaches the
                // AI as the request without the name.
                String cleaned = ChatRoutingPolicy.stripWakePrefix(raw, botName);
                level.getServer().execute(() -> LanrerexNetwork.sendAiContextToOwner(player, bot, cleaned, false));
            }
            case IGNORE_UNADDRESSED -> {
                // When the player's AI is not ready, an addressed message that would otherwise be
                // ignored goes to the local keyword parser instead.
                if (!aiReady && addressed) {
                    level.getServer().execute(() -> handleNaturalLanguageOrder(level, player, bot, raw, lower));
                }
            }
            default -> {
                // Other routes need no chat-side handling
            }
        }
    }

    // ── Arabic command keyword check ────────
    private static boolean containsArabicCommandKeyword(String t) {
        // Plain substring matching, so a keyword anywhere in the message, even inside a longer
        // word, marks it as addressed.
        return t.contains("احميني") || t.contains("حراسة") || t.contains("اتبعني") || t.contains("تعال") || t.contains("احفر") || t.contains("اقطع") || t.contains("جمع خشب") || t.contains("ازرع") || t.contains("احصد") || t.contains("ابني") || t.contains("خزن") || t.contains("اعطيني") || t.contains("هات الاغراض") || t.contains("ختم اللعبة") || t.contains("اهزم التنين") || t.contains("توقف") || t.contains("اذهب") || t.contains("روح") || t.contains("تقرير") || t.contains("خطتك") || t.contains("ذكاء") || t.contains("حقيبة") || t.contains("انفنتوري") || t.contains("معاينة") || t.contains("فريق") || t.contains("جيش") || t.contains("امسح") || t.contains("رادار") || t.contains("شارك") || t.contains("وزع") || t.contains("احتراف") || t.contains("تعلم") || t.contains("خبرة") || t.contains("سمك") || t.contains("صطاد") || t.contains("صيد") || t.contains("نور") || t.contains("شمع") || t.contains("اضاءة") || t.contains("ارقص") || t.contains("لوح") || t.contains("حييني") || t.contains("اجلس") || t.contains("استرح") || t.contains("اطبخ") || t.contains("اشوي") || t.contains("اصهر") || t.contains("دورية") || t.contains("استرجع");
    }

    /** Local keyword fallback when the player's AI is not ready */
    private static void handleNaturalLanguageOrder(ServerLevel level, ServerPlayer player, LanrerexEntity bot, String raw, String lower) {
        // ── Core survival control ─────────────────────────────────────────────
        if (lower.contains("stop") || raw.contains("توقف")) {
            // Checks run in a fixed order and the first match returns, so a message containing
            // both "stop" and a task word only stops the bot.
            bot.stopAllTasks();
            bot.msgOwner("§eUnderstood! Stopping current task & clearing queue.");
            return;
        }
        // ── Loot sharing ──────────────────────────────────────────────────────
        if (lower.contains("share") || raw.contains("شارك") || raw.contains("وزع")) {
            bot.shareLootWithNearbyPlayers(player);
            return;
        }
        // ── Skills ────────────────────────────────────────────────────────────
        if (lower.contains("skill") || raw.contains("احتراف") || raw.contains("مستوى")) {
            // Every whitespace token is tried as a tier name and the last one that parses wins.
            // With none, the bot moves to the tier after its current setting.
            SkillTier chosen = null;
            for (String token : raw.split("\\s+")) {
                SkillTier t = SkillTier.parse(token);
                if (t != null)
                    chosen = t;
            }
            if (chosen == null)
                chosen = bot.getSkillTierSetting().next();
            bot.setSkillTier(chosen.ordinal());
            bot.msgOwner("§d✦ Skill Tier → " + chosen.coloredLabel() + " §7(" + chosen.getArabicName() + ") §d| " + bot.getBotBrain().getEffectiveIq(bot) + " IQ");
            return;
        }
        // ── Continental scanner ───────────────────────────────────────────────
        if (lower.contains("scan") || raw.contains("امسح") || raw.contains("رادار")) {
            // The scan span defaults to 2000. The first run of 3 or 4 digits overrides it, so
            // "scan 500" gives 500 and "scan 12345" gives 1234.
            int span = 2000;
            java.util.regex.Matcher num = Pattern.compile("(\\d{3,4})").matcher(raw);
            if (num.find())
                span = Integer.parseInt(num.group(1));
            LanrerexCommand.runContinentalScan(player.createCommandSourceStack(), span);
            return;
        }
        // ── Inventory / Gear ──────────────────────────────────────────────────
        if (lower.matches(".*\\b(inv|inventory|bag)\\b.*") || raw.contains("حقيبة") || raw.contains("انفنتوري")) {
            bot.openRealInventory(player);
            return;
        }
        // ── Squad ─────────────────────────────────────────────────────────────
        if (lower.contains("squad") || raw.contains("فريق") || raw.contains("جيش")) {
            SquadCoordinator.deployFourBotSquad(level, player);
            return;
        }
        // ── Preview / blueprint ───────────────────────────────────────────────
        if (lower.contains("preview") || raw.contains("معاينة")) {
            // "palace" in either language picks the palace style, otherwise the cabin. The preview
            // is anchored 5 blocks ahead of the player in the direction they face.
            String style = raw.contains("قصر") || lower.contains("palace") ? HouseBuilder.HouseType.ARABIAN_PALACE.name() : HouseBuilder.HouseType.WOOD_CABIN.name();
            LanrerexNetwork.openBlueprintPreview(player, bot.getId(), false, style, player.blockPosition().relative(player.getDirection(), 5));
            return;
        }
        // ── Learning ──────────────────────────────────────────────────────────
        if (lower.contains("learn") || raw.contains("تعلم") || raw.contains("خبرة")) {
            // A reset needs a trusted player. An untrusted player asking for one gets the report
            // instead.
            if ((lower.contains("reset") || raw.contains("صفر") || raw.contains("اعادة")) && bot.isTrustedBy(player)) {
                bot.getLearning().reset();
                bot.msgOwner("§e✦ Adaptive Learning memory reset.");
            } else {
                player.sendSystemMessage(Component.literal(bot.getLearning().formatReport(bot)));
            }
            return;
        }
        // ── IQ Plan ───────────────────────────────────────────────────────────
        if (lower.contains("iq") || lower.contains("plan") || lower.contains("report") || raw.contains("تقرير") || raw.contains("خطتك") || raw.contains("ذكاء")) {
            // Sends the bot's IQ report to the player as a system message.
            player.sendSystemMessage(Component.literal(bot.getBotBrain().formatIqReport(bot)));
            return;
        }
        // ── Customize GUI ─────────────────────────────────────────────────────
        if (lower.contains("gui") || lower.contains("customize") || raw.contains("تخصيص")) {
            LanrerexNetwork.openCustomizeGui(player, bot);
            return;
        }
        // ── Interactive Menu ──────────────────────────────────────────────────
        if (lower.contains("menu") || raw.contains("قائمة")) {
            LanrerexCommand.sendInteractiveMenu(player, bot);
            return;
        }
        // ── Emotes ────────────────────────────────────────────────────────────
        if (lower.contains("wave") || raw.contains("لوح") || raw.contains("حييني")) {
            bot.triggerEmote(1, 60);
            return;
        }
        if (lower.contains("dance") || lower.contains("cheer") || raw.contains("ارقص")) {
            bot.triggerEmote(2, 75);
            return;
        }
        if (lower.contains("sit") || lower.contains("rest") || raw.contains("اجلس") || raw.contains("استرح")) {
            bot.triggerEmote(4, 240);
            return;
        }
        // Loot recovery is handed to the command code with both the player and the bot.
        if (lower.contains("recover") || raw.contains("استرجع")) {
            LanrerexCommand.dispatchRecoverLoot(player, bot);
            return;
        }

        // ── [130 IQ] MULTI-STEP ACTION BUILDER ────────────────────────────────
        String[] segments = CHAIN_SPLIT.split(raw);
        // Example: "mine iron then chop wood" splits into "mine iron" and "chop wood". A connector
        // only splits when it has whitespace on both sides.
        List<RoamerTask> plannedPipeline = new ArrayList<>();

        for (String seg : segments) {
            String segClean = seg.trim();
            String segLower = segClean.toLowerCase(Locale.ROOT);
            // Segments with no recognized keyword return null and are dropped, so the other steps
            // still run.
            RoamerTask parsed = parseSingleStepTask(player, bot, segClean, segLower);
            if (parsed != null)
                plannedPipeline.add(parsed);
        }

        // The first task replaces the current one, and the rest are queued in the order they were
        // typed. The plan announcement is only sent for two or more steps.
        if (!plannedPipeline.isEmpty()) {
            // Start the first step now and queue the rest in order
            bot.giveTask(plannedPipeline.get(0));
            for (int i = 1; i < plannedPipeline.size(); i++)
                bot.enqueueTask(plannedPipeline.get(i));
            if (plannedPipeline.size() > 1)
                bot.msgOwner("§d✦ [130 IQ Multi-Step Plan] Executing " + plannedPipeline.size() + " chained objectives sequentially!");
        }
    }

    /**
     * Parses "x y z" or "x z" coordinates from chat; 2D forms use Y 64.
     * Returns null when no coordinates are found.
     */
    public static BlockPos parseChatGotoPos(String raw) {
        // Uses 64 as the Y for two-number coordinates.
        return parseChatGotoPos(raw, 64);
    }

    /**
     * Same as {@link #parseChatGotoPos(String)} but 2D coordinate forms use {@code fallbackY}
     * (clamped to the world height range) instead of a hardcoded default.
     */
    public static BlockPos parseChatGotoPos(String raw, int fallbackY) {
        // Example: "go 100 70 -20" gives (100,70,-20), and "go 100 -20" gives (100, fallback,
        // -20). A Y of 999 is clamped to 320 and an X of -40000000 to -30000000. Null or blank
        // text yields null.
        if (raw == null || raw.isBlank())
            return null;
        // The fallback is clamped to the same -64 to 320 range as a parsed Y.
        int clampedFallbackY = Math.max(-64, Math.min(320, fallbackY));
        Matcher m3 = COORD_3D.matcher(raw);
        if (m3.find()) {
            int x = parseClampedCoord(m3.group(1), -30_000_000, 30_000_000);
            int y = parseClampedCoord(m3.group(2), -64, 320);
            int z = parseClampedCoord(m3.group(3), -30_000_000, 30_000_000);
            return new BlockPos(x, y, z);
        }
        Matcher m2 = COORD_2D.matcher(raw);
        if (m2.find()) {
            int x = parseClampedCoord(m2.group(1), -30_000_000, 30_000_000);
            int z = parseClampedCoord(m2.group(2), -30_000_000, 30_000_000);
            return new BlockPos(x, clampedFallbackY, z);
        }
        return null;
    }

    /**
     * Clamp integer-literal coords; on overflow saturate to min/max (never substitute origin).
     */
    private static int parseClampedCoord(String token, int min, int max) {
        // A blank token gives 0, clamped into the range.
        if (token == null || token.isBlank()) {
            return Math.max(min, Math.min(max, 0));
        }
        try {
            // BigInteger parsing keeps digit strings too long for an int from wrapping around. For
            // example, "99999999999" compares above the maximum and saturates to it.
            java.math.BigInteger bi = new java.math.BigInteger(token.trim());
            if (bi.compareTo(java.math.BigInteger.valueOf(min)) < 0) {
                return min;
            }
            if (bi.compareTo(java.math.BigInteger.valueOf(max)) > 0) {
                return max;
            }
            return bi.intValue();
        } catch (NumberFormatException | ArithmeticException ex) {
            // If parsing fails anyway, the sign decides the result: a leading minus gives min,
            // anything else gives max.
            return token.trim().startsWith("-") ? min : max;
        }
    }

    /**
     * [130 IQ] Decodes a single natural language clause into a valid sequential
     * Roamer Task.
     */
    private static RoamerTask parseSingleStepTask(ServerPlayer player, LanrerexEntity bot, String raw, String lower) {
        // 1. GOTO / Travel (without coordinates, fall through to the other keywords)
        if (lower.contains("goto") || lower.contains("go to") || raw.contains("اذهب") || raw.contains("روح")) {
            // Coordinates found in the clause decide the goto. The second argument to gotoPos is
            // true exactly when only x and z were given.
            boolean has3d = COORD_3D.matcher(raw).find();
            BlockPos dest = parseChatGotoPos(raw, 64);
            // A goto word without coordinates falls through, so "go mine" still matches the mining
            // keyword below.
            if (dest != null) {
                return Tasks.gotoPos(dest, !has3d, true);
            }
        }
        // 2. Guard / Protect / Follow
        if (lower.contains("guard") || lower.contains("protect") || raw.contains("احميني") || raw.contains("حراسة")) {
            // Guard is checked before follow, so a clause with words for both guards.
            return Tasks.guard();
        } else if (lower.contains("follow") || lower.contains("come") || raw.contains("اتبعني") || raw.contains("تعال")) {
            // Only in creative, and only beyond 16 blocks (256 squared), the bot is moved to one
            // block off the player on X and Z before following.
            if (player.isCreative() && bot.distanceToSqr(player) > 256.0)
                bot.teleportTo(player.getX() + 1, player.getY(), player.getZ() + 1);
            return Tasks.follow();
        }
        // 3. Mine & Ore variants
        else if (lower.contains("diamond") || raw.contains("الماس") || raw.contains("دايموند")) {
            // Specific ores are tested before the generic mining words, so "mine diamond" yields a
            // diamond task rather than ANY.
            return new MineTask(MineTask.TargetOre.DIAMOND, 16);
        } else if (lower.contains("iron") || raw.contains("حديد")) {
            return new MineTask(MineTask.TargetOre.IRON, 32);
        } else if (lower.contains("gold") || raw.contains("ذهب")) {
            return new MineTask(MineTask.TargetOre.GOLD, 24);
        } else if (lower.contains("mine") || raw.contains("احفر")) {
            return new MineTask(MineTask.TargetOre.ANY, 32);
        }
        // 4. Farm / Chop / Fish
        else if (lower.contains("chop") || lower.contains("wood") || lower.contains("tree") || raw.contains("اقطع") || raw.contains("خشب")) {
            return Tasks.chop(32);
        } else if (lower.contains("farm") || lower.contains("harvest") || raw.contains("ازرع") || raw.contains("احصد")) {
            return Tasks.farm(32);
        } else if (lower.contains("fish") || raw.contains("سمك") || raw.contains("صطاد") || raw.contains("صيد")) {
            return Tasks.fish(12);
        }
        // 5. Cooking / Smelting
        else if (lower.contains("cook") || lower.contains("smelt") || raw.contains("اطبخ") || raw.contains("اشوي") || raw.contains("اصهر")) {
            return Tasks.cook();
        }
        // 6. Patrol / Light / Build House
        else if (lower.contains("patrol") || raw.contains("دورية")) {
            return Tasks.patrol(20);
        } else if (lower.contains("light") || lower.contains("torch") || raw.contains("نور") || raw.contains("شمع") || raw.contains("اضاءة")) {
            return Tasks.lightArea(24);
        } else if (raw.contains("قصر") || lower.contains("palace")) {
            // The palace test precedes the generic build test, so "build palace" uses the palace
            // type. Both build 3 blocks along +X and +Z from the bot.
            return Tasks.buildHouse(bot.blockPosition().offset(3, 0, 3), HouseBuilder.HouseType.ARABIAN_PALACE);
        } else if (lower.contains("build") || lower.contains("house") || raw.contains("ابني")) {
            // Any other build request picks its house type with a fresh Random.
            return Tasks.buildHouse(bot.blockPosition().offset(3, 0, 3), new Random());
        }
        // 7. Inventory storage / retrieval
        else if (lower.contains("store") || lower.contains("chest") || raw.contains("خزن")) {
            return Tasks.store();
        } else if (lower.contains("give") || raw.contains("اعطيني") || raw.contains("هات الاغراض")) {
            return Tasks.give();
        }
        // 8. Combat / Beat Ender / Attack
        else if (lower.contains("beat") || lower.contains("dragon") || raw.contains("ختم اللعبة") || raw.contains("اهزم التنين")) {
            return Tasks.beatGame();
        } else if (lower.contains("attack") || lower.contains("kill") || raw.contains("هاجم") || raw.contains("اقتل")) {
            // Every attack or kill request becomes the same "mobs" attack task, whatever target is
            // named.
            return Tasks.attack("mobs");
        }
        // No recognized keyword means this clause contributes no step.
        return null;
    }

    // ── Emotional state: nearby bots grow sad when a bot dies ───────────────────
    public static void onDeath(LivingEntity entity) {
        // Runs on the server side only. Every other bot within 24 blocks of the dead bot's
        // bounding box is set to SAD, and the dead bot itself is excluded.
        if (entity instanceof LanrerexEntity deceased && !deceased.level().isClientSide()) {
            deceased.level().getEntitiesOfClass(LanrerexEntity.class, deceased.getBoundingBox().inflate(24), e -> e != deceased).forEach(r -> r.setMood(LanrerexEntity.Mood.SAD, 1200));
        }
    }
}
