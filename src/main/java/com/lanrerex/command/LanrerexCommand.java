/*
 * Registers the /lanrerex command tree on a Brigadier dispatcher and turns each subcommand into an
 * action on a companion entity: giving it a task, toggling a setting, opening a client screen
 * through the network helper, or printing chat text with clickable buttons. Almost every handler
 * first gets its target from find. For a player, find prefers the companion under the crosshair
 * and then falls back through owned, trusted and unowned companions; for any other source it takes
 * the nearest one. The shared wrappers task, mine, buildChem and buildHouse turn a missing
 * companion or a thrown exception into a failure message and a result of 0. The nested
 * CommandPolicy class holds the permission, cap and cooldown rules as static checks, and the scan
 * cooldown lives in one static map shared by all callers.
 */
package com.lanrerex.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.lanrerex.Lanrerex;
import com.lanrerex.ai.RoamerTask;
import com.lanrerex.ai.SkillTier;
import com.lanrerex.ai.SquadCoordinator;
import com.lanrerex.ai.path.ContinentalPathPlanner;
import com.lanrerex.ai.tasks.BuildHouseTask;
import com.lanrerex.ai.tasks.BuildSchemTask;
import com.lanrerex.ai.tasks.HouseBuilder;
import com.lanrerex.ai.tasks.MineTask;
import com.lanrerex.ai.tasks.Tasks;
import com.lanrerex.entity.LanrerexEntity;
import com.lanrerex.event.RoamerEvents;
import com.lanrerex.network.LanrerexNetwork;
import com.lanrerex.schematic.SchemReader;
import com.lanrerex.schematic.SchemWatcher;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * Has only static members. register must run on the server's dispatcher before any subcommand
 * works. sendInteractiveMenu, findForPlayer, runContinentalScan and dispatchRecoverLoot are
 * public; every other helper is private and is called only from the command lambdas in this class.
 */
public class LanrerexCommand {

    /**
     * These are the fixed topic names for /lanrerex help. resolveHelpTopic also accepts aliases
     * that are not suggested here, such as "schem" or "team", and maps any unknown word to basics.
     */
    private static final SuggestionProvider<CommandSourceStack> HELP_SUGGESTIONS = (ctx, builder) -> SharedSuggestionProvider.suggest(
        new String[]{"basics", "ai", "tasks", "build", "squad"},
        builder
    );

    /**
     * Lists the schematic folder again on every suggestion request, so files added to the watched
     * folder show up in tab completion without a restart. scheminfo, previewschem and buildchem
     * all use this provider.
     */
    private static final SuggestionProvider<CommandSourceStack> SCHEM_SUGGESTIONS = (ctx, builder) -> {
        SchemWatcher watcher = SchemWatcher.getInstance();
        List<String> list = SchemReader.listSchematics(watcher.getFolder());
        return SharedSuggestionProvider.suggest(list, builder);
    };

    /**
     * Suggests the exact enum constant names of the house types. Both preview and buildHouse
     * upper-case the typed word before using it, so lower-case input matches too.
     */
    private static final SuggestionProvider<CommandSourceStack> HOUSE_SUGGESTIONS = (ctx, builder) -> SharedSuggestionProvider.suggest(
        Arrays.stream(HouseBuilder.HouseType.values()).map(Enum::name),
        builder
    );

    /**
     * These are lower-case forms of the MineTask.TargetOre constants that mine resolves. They are
     * only suggestions: any other word still reaches mine, where valueOf fails and the options
     * list is printed.
     */
    private static final SuggestionProvider<CommandSourceStack> ORE_SUGGESTIONS = (ctx, builder) -> SharedSuggestionProvider.suggest(
        new String[]{"diamond","iron","gold","coal","emerald","copper","lapis","redstone","ancient_debris","any"},
        builder
    );

    /**
     * Besides the tier names this offers "next", which the skill handler reads as "advance from
     * the current setting" rather than as a tier.
     */
    private static final SuggestionProvider<CommandSourceStack> SKILL_SUGGESTIONS = (ctx, builder) -> SharedSuggestionProvider.suggest(
        new String[]{"rookie", "skilled", "pro", "elite", "legendary", "adaptive", "next"},
        builder
    );

    /**
     * Only suggestions: the single-word argument accepts any word, and the word is passed to
     * triggerEmoteByName exactly as typed.
     */
    private static final SuggestionProvider<CommandSourceStack> EMOTE_SUGGESTIONS = (ctx, builder) -> SharedSuggestionProvider.suggest(
        new String[]{"wave", "cheer", "salute", "sit", "stop"},
        builder
    );

    /**
     * Both suggest calls write into the same builder, so the returned future holds the word
     * "player" together with every registered entity type id. The future returned by the first
     * call is dropped.
     */
    private static final SuggestionProvider<CommandSourceStack> MORPH_SUGGESTIONS = (ctx, builder) -> {
        SharedSuggestionProvider.suggest(new String[]{"player"}, builder);
        return SharedSuggestionProvider.suggestResource(BuiltInRegistries.ENTITY_TYPE.keySet(), builder);
    };

    /**
     * Builds the whole tree under one literal. Each executes lambda returns a Brigadier result
     * count: 1 means the action went ahead and 0 means it did not. A few branches return a count
     * instead, such as loot stacks shared, squad members ordered, schematics listed or companions
     * removed.
     */
    public static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("lanrerex")
                .executes(ctx -> {
                    // With no subcommand, a player who has a reachable companion gets the
                    // clickable menu. A console source, or a player with no companion, gets the
                    // one-line hint banner instead.
                    LanrerexEntity bot = find(ctx.getSource());
                    if (bot != null) {
                        Entity entity = ctx.getSource().getEntity();
                        if (entity instanceof net.minecraft.world.entity.player.Player p) {
                            sendInteractiveMenu(p, bot);
                            return 1;
                        }
                    }
                    // This banner is the fallback for both a missing companion and a non-player
                    // source. It is sent as a success, so the bare command always returns 1.
                    ctx.getSource().sendSuccess(() -> Component.literal(
                        "§6[Lanrerex v2.1.0]§r Hold §bZ§r to talk by Mic, press §eG§r → §d✦ Voice§r for Gemini AI + Cloud TTS, tap §bX§r to 3D Ping, or use §e/lanrerex menu§r!"), false);
                    return 1;
                })
                .then(Commands.literal("help")
                        .executes(ctx -> sendHelpTopic(ctx.getSource(), "basics"))
                        .then(Commands.argument("topic", StringArgumentType.word())
                                .suggests(HELP_SUGGESTIONS)
                                .executes(ctx -> sendHelpTopic(ctx.getSource(), StringArgumentType.getString(ctx, "topic")))
                        )
                )
                .then(Commands.literal("codex")
                        .executes(ctx -> sendCodexSummary(ctx.getSource()))
                )
                .then(Commands.literal("scheminfo")
                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                .suggests(SCHEM_SUGGESTIONS)
                                .executes(ctx -> inspectSchematicInfo(ctx.getSource(), StringArgumentType.getString(ctx, "name")))
                        )
                )
                .then(Commands.literal("cook")
                        .executes(ctx -> task(ctx.getSource(), Tasks.cook(), "§6🍖 Cooking raw food & smelting raw ores!"))
                )
                .then(Commands.literal("smelt")
                        .executes(ctx -> task(ctx.getSource(), Tasks.cook(), "§6🍖 Smelting raw ores & cooking food!"))
                )
                .then(Commands.literal("patrol")
                        .executes(ctx -> task(ctx.getSource(), Tasks.patrol(20), "§b🛡 Patrolling 20m base perimeter!"))
                        .then(Commands.argument("radius", IntegerArgumentType.integer(8, 64))
                                .executes(ctx -> {
                                    // Brigadier rejects a radius outside 8..64 before this lambda
                                    // runs, so the value goes straight into the patrol task and
                                    // its message.
                                    int r = IntegerArgumentType.getInteger(ctx, "radius");
                                    return task(ctx.getSource(), Tasks.patrol(r), "§b🛡 Patrolling " + r + "m base perimeter!");
                                })
                        )
                )
                .then(Commands.literal("recover")
                        .executes(ctx -> {
                            // getPlayerOrException throws for a non-player source, and Brigadier
                            // reports that as a command error, so recover only runs for players.
                            ServerPlayer sp = ctx.getSource().getPlayerOrException();
                            LanrerexEntity bot = find(ctx.getSource());
                            if (bot == null) { noBot(ctx.getSource()); return 0; }
                            // dispatchRecoverLoot sends its own messages when no death site is
                            // recorded or the site is in another dimension. Its boolean becomes
                            // the result, 1 or 0.
                            return dispatchRecoverLoot(sp, bot) ? 1 : 0;
                        })
                )
                .then(Commands.literal("fish")
                        .executes(ctx -> task(ctx.getSource(), Tasks.fish(12), "§b🎣 Fishing 12x catches!"))
                        .then(Commands.argument("count", IntegerArgumentType.integer(1, 128))
                                .executes(ctx -> {
                                    int c = IntegerArgumentType.getInteger(ctx, "count");
                                    // The count is limited to 1..128 by the argument type. With no
                                    // count the branch above uses 12.
                                    return task(ctx.getSource(), Tasks.fish(c), "§b🎣 Fishing " + c + "x catches!");
                                })
                        )
                )
                .then(Commands.literal("lightup")
                        .executes(ctx -> task(ctx.getSource(), Tasks.lightArea(24), "§e🔦 Lighting up dark areas (24 torches)!"))
                        .then(Commands.argument("count", IntegerArgumentType.integer(1, 128))
                                .executes(ctx -> {
                                    int c = IntegerArgumentType.getInteger(ctx, "count");
                                    // Same 1..128 bound as fish. With no count the branch above
                                    // uses 24 torches.
                                    return task(ctx.getSource(), Tasks.lightArea(c), "§e🔦 Lighting up dark areas (" + c + " torches)!");
                                })
                        )
                )
                .then(Commands.literal("emote")
                        .then(Commands.argument("action", StringArgumentType.word())
                                .suggests(EMOTE_SUGGESTIONS)
                                .executes(ctx -> {
                                    // The companion lookup and the no-companion exit share one
                                    // line here. Both still run before the action word is read.
                                    LanrerexEntity bot = find(ctx.getSource()); if (bot == null) { noBot(ctx.getSource()); return 0; }
                                    String act = StringArgumentType.getString(ctx, "action");
                                    bot.triggerEmoteByName(act);
                                    // The confirmation echoes the word upper-cased, so "wave"
                                    // prints as WAVE.
                                    ctx.getSource().sendSuccess(() -> Component.literal("§d✦ Emote: §f" + act.toUpperCase()), false);
                                    return 1;
                                })
                        )
                )
                .then(Commands.literal("voice")
                        .executes(ctx -> {
                            ServerPlayer sp = ctx.getSource().getPlayerOrException();
                            // Here a missing companion is not an error: bot may be null and is
                            // passed on as it is when the voice tab opens.
                            LanrerexEntity bot = find(ctx.getSource());
                            // Open the customize GUI directly on the voice tab (tab 3)
                            LanrerexNetwork.openCustomizeGuiTab(sp, bot, 3);
                            return 1;
                        })
                )
                .then(Commands.literal("talk")
                        .then(Commands.argument("message", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    ServerPlayer sp = ctx.getSource().getPlayerOrException();
                                    LanrerexEntity bot = find(ctx.getSource());
                                    // With no companion, missing AI setup takes priority. The
                                    // voice tab opens with no companion so the player can enter
                                    // keys first, and only a player whose AI is ready gets the
                                    // no-companion error.
                                    if (bot == null) {
                                        if (!RoamerEvents.isPlayerAiReady(sp)) {
                                            ctx.getSource().sendSuccess(() -> Component.literal("§e✦ Configure your AI Key & Cloud TTS first! Opening AI Voice Studio..."), false);
                                            LanrerexNetwork.openCustomizeGuiTab(sp, null, 3);
                                            return 1;
                                        }
                                        noBot(ctx.getSource());
                                        return 0;
                                    }
                                    // An unowned companion skips the trust check. An owned one
                                    // needs isTrustedBy to accept the sender before anything else
                                    // happens.
                                    if (bot.getOwnerUUID() != null && !bot.isTrustedBy(sp)) {
                                        ctx.getSource().sendFailure(Component.literal("§cThis companion belongs to another player."));
                                        return 0;
                                    }
                                    // The message is trimmed here. Readiness is checked again
                                    // below because the first check only ran on the no-companion
                                    // path.
                                    String msg = StringArgumentType.getString(ctx, "message").trim();
                                    if (!RoamerEvents.isPlayerAiReady(sp)) {
                                        ctx.getSource().sendSuccess(() -> Component.literal("§e✦ Paste your Gemini / AI API Key in Studio → [✦ Voice] first! Opening Voice Studio..."), false);
                                        LanrerexNetwork.openCustomizeGuiTab(sp, bot, 3);
                                        return 1;
                                    }
                                    // The trimmed text reaches the network layer only after both
                                    // the ownership check and the readiness check have passed.
                                    LanrerexNetwork.sendAiContextToOwner(sp, bot, msg, false);
                                    return 1;
                                })
                        )
                )
                .then(Commands.literal("share")
                        .executes(ctx -> {
                            ServerPlayer sp = ctx.getSource().getPlayerOrException();
                            LanrerexEntity bot = find(ctx.getSource());
                            if (bot == null) { noBot(ctx.getSource()); return 0; }
                            // Only the exact owner UUID or a source with gamemaster permission may
                            // toggle; trusted players are refused. With a null owner, equals
                            // returns false, so only gamemasters can toggle an unowned companion.
                            if (!sp.getUUID().equals(bot.getOwnerUUID()) && !sp.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) {
                                ctx.getSource().sendFailure(Component.literal("§cOnly the companion's Owner can toggle Co-Op sharing."));
                                return 0;
                            }
                            // The flag is read and then flipped, so running the command twice
                            // restores the original state. The true flag on sendSuccess lets the
                            // change be broadcast to operators.
                            boolean next = !bot.isSharedCoop();
                            bot.setSharedCoop(next);
                            ctx.getSource().sendSuccess(() -> Component.literal("§d✦ Co-Op Companion Sharing: " + (next ? "§aON — all friends can command, protect & use Wireless Bag!" : "§cOFF — owner & trusted friends only.")), true);
                            return 1;
                        })
                        .then(Commands.literal("coop").executes(ctx -> {
                            // "share coop" repeats the bare share toggle line for line, and the
                            // menu's Co-Op button runs this form. A change to the owner rule must
                            // be made in both places.
                            ServerPlayer sp = ctx.getSource().getPlayerOrException();
                            LanrerexEntity bot = find(ctx.getSource());
                            if (bot == null) { noBot(ctx.getSource()); return 0; }
                            if (!sp.getUUID().equals(bot.getOwnerUUID()) && !sp.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) {
                                ctx.getSource().sendFailure(Component.literal("§cOnly the companion's Owner can toggle Co-Op sharing."));
                                return 0;
                            }
                            boolean next = !bot.isSharedCoop();
                            bot.setSharedCoop(next);
                            ctx.getSource().sendSuccess(() -> Component.literal("§d✦ Co-Op Companion Sharing: " + (next ? "§aON — all friends can command, protect & use Wireless Bag!" : "§cOFF — owner & trusted friends only.")), true);
                            return 1;
                        }))
                        .then(Commands.literal("player")
                                .then(Commands.argument("target", net.minecraft.commands.arguments.EntityArgument.player())
                                        .executes(ctx -> {
                                            ServerPlayer sp = ctx.getSource().getPlayerOrException();
                                            // The target player is resolved before the companion
                                            // lookup, so a name that matches no online player
                                            // fails as an argument error first.
                                            ServerPlayer friend = net.minecraft.commands.arguments.EntityArgument.getPlayer(ctx, "target");
                                            LanrerexEntity bot = find(ctx.getSource());
                                            if (bot == null) { noBot(ctx.getSource()); return 0; }
                                            if (!sp.getUUID().equals(bot.getOwnerUUID()) && !sp.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) {
                                                ctx.getSource().sendFailure(Component.literal("§cOnly the companion's Owner can trust/untrust players."));
                                                return 0;
                                            }
                                            // toggleTrustedPlayer returns true when the friend was
                                            // added and false when removed. That one flag picks
                                            // both the sender's message and the message sent to
                                            // the friend.
                                            boolean added = bot.toggleTrustedPlayer(friend.getUUID());
                                            ctx.getSource().sendSuccess(() -> Component.literal((added ? "§a✔ Shared " + bot.getName().getString() + " with §e" + friend.getName().getString() + "§a!" : "§eRemoved §f" + friend.getName().getString() + "§e from shared companion trust.")), false);
                                            friend.sendSystemMessage(Component.literal(added ? "§d✦ " + sp.getName().getString() + " shared companion §b" + bot.getName().getString() + "§d with you! Press [G]/[H]/[V] or command in chat." : "§eCo-Op trust for " + bot.getName().getString() + " ended."));
                                            return 1;
                                        })
                                )
                        )
                        .then(Commands.literal("loot").executes(ctx -> {
                            ServerPlayer sp = ctx.getSource().getPlayerOrException();
                            LanrerexEntity bot = find(ctx.getSource());
                            if (bot == null) { noBot(ctx.getSource()); return 0; }
                            // The number of stacks handed out becomes the result. A run with
                            // nothing to share returns 0 even though the notice is sent as a
                            // success.
                            int shared = bot.shareLootWithNearbyPlayers(sp);
                            ctx.getSource().sendSuccess(() -> Component.literal(shared > 0 ? "§d✦ Shared " + shared + " surplus loot stack(s) with nearby teammates!" : "§eNo surplus loot to share right now (tools, armor & 8 food preserved)."), false);
                            return shared;
                        }))
                        .then(Commands.literal("link").executes(ctx -> {
                            // Builds an underlined aqua link whose click opens the address and
                            // whose hover shows a prompt. This branch does not look up a companion
                            // at all.
                            net.minecraft.network.chat.MutableComponent link = Component.literal("https://mods.example/lanrerex")
                                    .withStyle(net.minecraft.network.chat.Style.EMPTY.withColor(ChatFormatting.AQUA).withUnderlined(true)
                                            .withClickEvent(new net.minecraft.network.chat.ClickEvent.OpenUrl(java.net.URI.create("https://mods.example/lanrerex")))
                                            .withHoverEvent(new net.minecraft.network.chat.HoverEvent.ShowText(Component.literal("Click to open Lanrerex on CurseForge & share with friends!"))));
                            ctx.getSource().sendSuccess(() -> Component.literal("§6✦ [Share Lanrerex v2.1.0]§r ").append(link), false);
                            return 1;
                        }))
                )
                .then(Commands.literal("skill")
                        .executes(ctx -> {
                            LanrerexEntity bot = find(ctx.getSource());
                            if (bot == null) { noBot(ctx.getSource()); return 0; }
                            // For ADAPTIVE, the stored setting and the active skill can differ, so
                            // the live tier from getSkill is shown too. Fixed tiers show only the
                            // setting.
                            SkillTier setting = bot.getSkillTierSetting();
                            ctx.getSource().sendSuccess(() -> Component.literal(
                                "§6✦ [Skill Tier] §r" + setting.describe()
                                    + (setting == SkillTier.ADAPTIVE ? "\n§7Currently: " + bot.getSkill().coloredLabel() : "")
                                    + "\n§7Effective IQ: §d" + bot.getBotBrain().getEffectiveIq(bot)
                                    + " §8| §7Use §e/lanrerex skill <rookie|skilled|pro|elite|legendary|adaptive>"
                            ), false);
                            return 1;
                        })
                        .then(Commands.argument("tier", StringArgumentType.word()).suggests(SKILL_SUGGESTIONS)
                                .executes(ctx -> {
                                    // Changing the tier needs isTrustedBy, while the bare skill
                                    // branch above only reads and has no trust check.
                                    ServerPlayer sp = ctx.getSource().getPlayerOrException();
                                    LanrerexEntity bot = find(ctx.getSource());
                                    if (bot == null) { noBot(ctx.getSource()); return 0; }
                                    if (!bot.isTrustedBy(sp)) {
                                        ctx.getSource().sendFailure(Component.literal("§cYou are not allowed to configure this companion."));
                                        return 0;
                                    }
                                    String raw = StringArgumentType.getString(ctx, "tier");
                                    // "next" advances from the stored setting, not from the live
                                    // adaptive skill. SkillTier.parse returns null for an unknown
                                    // word, and the check below turns that into the options
                                    // message.
                                    SkillTier tier = "next".equalsIgnoreCase(raw)
                                        ? bot.getSkillTierSetting().next()
                                        : SkillTier.parse(raw);
                                    if (tier == null) {
                                        ctx.getSource().sendFailure(Component.literal("§cUnknown tier: " + raw + " | Options: rookie, skilled, pro, elite, legendary, adaptive"));
                                        return 0;
                                    }
                                    // The tier is passed by ordinal, so the declaration order of
                                    // SkillTier decides which tier each number selects. Reordering
                                    // the constants changes that mapping.
                                    bot.setSkillTier(tier.ordinal());
                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                        "§d✦ " + bot.getName().getString() + " Skill Tier → " + tier.coloredLabel()
                                            + " §7(" + tier.getArabicName() + ") §d| " + bot.getBotBrain().getEffectiveIq(bot) + " IQ"
                                    ), false);
                                    return 1;
                                })
                        )
                )
                .then(Commands.literal("inv").executes(ctx -> openCompanionInventoryCommand(ctx.getSource(), ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("bag").executes(ctx -> openCompanionInventoryCommand(ctx.getSource(), ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("squad")
                        .then(Commands.literal("deploy").executes(ctx -> {
                            ServerPlayer sp = ctx.getSource().getPlayerOrException();
                            // deployFourBotSquad supplies both the result and any messages.
                            // Nothing is checked here first apart from the sender being a player.
                            return SquadCoordinator.deployFourBotSquad(ctx.getSource().getLevel(), sp);
                        }))
                        .then(Commands.literal("follow").executes(ctx -> {
                            ServerPlayer sp = ctx.getSource().getPlayerOrException();
                            // Each squad order is a fixed string. The number of companions that
                            // received it is echoed and returned, so with no squad members the
                            // result is 0.
                            int n = SquadCoordinator.broadcastSquadOrder(ctx.getSource().getLevel(), sp, "FOLLOW");
                            ctx.getSource().sendSuccess(() -> Component.literal("§aOrdered " + n + " squad companion(s) to FOLLOW!"), false);
                            return n;
                        }))
                        .then(Commands.literal("guard").executes(ctx -> {
                            ServerPlayer sp = ctx.getSource().getPlayerOrException();
                            int n = SquadCoordinator.broadcastSquadOrder(ctx.getSource().getLevel(), sp, "GUARD");
                            ctx.getSource().sendSuccess(() -> Component.literal("§bOrdered " + n + " squad companion(s) to BODYGUARD!"), false);
                            return n;
                        }))
                        .then(Commands.literal("stop").executes(ctx -> {
                            ServerPlayer sp = ctx.getSource().getPlayerOrException();
                            int n = SquadCoordinator.broadcastSquadOrder(ctx.getSource().getLevel(), sp, "STOP");
                            ctx.getSource().sendSuccess(() -> Component.literal("§eStopped all " + n + " squad companion(s)!"), false);
                            return n;
                        }))
                        .then(Commands.literal("tp").executes(ctx -> {
                            ServerPlayer sp = ctx.getSource().getPlayerOrException();
                            int n = SquadCoordinator.broadcastSquadOrder(ctx.getSource().getLevel(), sp, "TP");
                            ctx.getSource().sendSuccess(() -> Component.literal("§bTeleported " + n + " squad companion(s) to your side!"), false);
                            return n;
                        }))
                )
                .then(Commands.literal("preview")
                        .executes(ctx -> {
                            ServerPlayer sp = ctx.getSource().getPlayerOrException();
                            LanrerexEntity bot = find(ctx.getSource());
                            // The preview origin is five blocks ahead of the player's block along
                            // their horizontal facing. For example, a player at (10, 64, 10)
                            // facing east gets (15, 64, 10).
                            BlockPos origin = sp.blockPosition().relative(sp.getDirection(), 5);
                            // Open 3D Holographic Preview for Wood Cabin default
                            LanrerexNetwork.openBlueprintPreview(sp, bot != null ? bot.getId() : -1, false, HouseBuilder.HouseType.WOOD_CABIN.name(), origin);
                            return 1;
                        })
                        .then(Commands.argument("type", StringArgumentType.word())
                                .suggests(HOUSE_SUGGESTIONS)
                                .executes(ctx -> {
                                    ServerPlayer sp = ctx.getSource().getPlayerOrException();
                                    LanrerexEntity bot = find(ctx.getSource());
                                    // The type name is upper-cased but not checked against
                                    // HouseType here; whatever was typed is passed on to
                                    // openBlueprintPreview.
                                    String typeName = StringArgumentType.getString(ctx, "type").toUpperCase();
                                    BlockPos origin = sp.blockPosition().relative(sp.getDirection(), 5);
                                    LanrerexNetwork.openBlueprintPreview(sp, bot != null ? bot.getId() : -1, false, typeName, origin);
                                    return 1;
                                })
                        )
                )
                .then(Commands.literal("previewschem")
                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                .suggests(SCHEM_SUGGESTIONS)
                                .executes(ctx -> {
                                    ServerPlayer sp = ctx.getSource().getPlayerOrException();
                                    LanrerexEntity bot = find(ctx.getSource());
                                    // A trailing ".schem" is removed without regard to case, and
                                    // the rest is stripped again. For example, " Tower.SCHEM"
                                    // gives "Tower". buildChem and inspectSchematicInfo use the
                                    // same steps.
                                    String nameRaw = StringArgumentType.getString(ctx, "name").strip();
                                    if (nameRaw.toLowerCase(Locale.ROOT).endsWith(".schem")) {
                                        nameRaw = nameRaw.substring(0, nameRaw.length() - 6).strip();
                                    }
                                    
                                    File folder = SchemWatcher.getInstance().getFolder();
                                    // A null file means nothing in the folder matched the name.
                                    // The folder listing is then offered as hints, and only when
                                    // it is not empty.
                                    File file = SchemReader.resolveFile(folder, nameRaw);
                                    
                                    if (file == null) {
                                        List<String> list = SchemReader.listSchematics(folder);
                                        String missingName = nameRaw;
                                        ctx.getSource().sendFailure(Component.translatable("command.lanrerex.scheminfo.not_found", missingName));
                                        if (!list.isEmpty()) {
                                            ctx.getSource().sendFailure(Component.literal(" Available: §a" + String.join("§r, §a", list)));
                                        }
                                        return 0;
                                    }
                                    
                                    // A null summary is reported with the "invalid" translation
                                    // key, which is separate from the not-found case above.
                                    SchemReader.SchemSummary summary = SchemReader.readSummary(file);
                                    if (summary == null) {
                                        ctx.getSource().sendFailure(Component.translatable("command.lanrerex.scheminfo.invalid", file.getName()));
                                        return 0;
                                    }
                                    
                                    // The opening message uses the summary's name, the formatted
                                    // width by height by length, and the count of non-air blocks.
                                    ctx.getSource().sendSuccess(() -> Component.translatable("command.lanrerex.previewschem.opening",
                                        summary.name(),
                                        SchemReader.formatDimensions(summary.width(), summary.height(), summary.length()),
                                        summary.nonAirBlocks()), false);
                                    
                                    BlockPos origin = sp.blockPosition().relative(sp.getDirection(), 5);
                                    // Passes true together with the schematic's name, where the
                                    // house previews above pass false with a house type name. The
                                    // origin is worked out the same way, five blocks ahead of the
                                    // player.
                                    LanrerexNetwork.openBlueprintPreview(sp, bot != null ? bot.getId() : -1, true, summary.name(), origin);
                                    return 1;
                                })
                        )
                )
                .then(Commands.literal("morph")
                        .then(Commands.argument("mob", StringArgumentType.greedyString())
                                .suggests(MORPH_SUGGESTIONS)
                                .executes(ctx -> {
                                    LanrerexEntity bot = find(ctx.getSource());
                                    if (bot == null) { noBot(ctx.getSource()); return 0; }
                                    // A source with no entity, or with a non-player entity, counts
                                    // as not a player. canMorphCompanion lets such a source
                                    // through unless the companion is in survival mode.
                                    boolean isPlayer = ctx.getSource().getEntity() instanceof Player;
                                    Player p = isPlayer ? (Player) ctx.getSource().getEntity() : null;
                                    
                                    if (!CommandPolicy.canMorphCompanion(bot.isSurvivalPlayerMode(), isPlayer, p != null && p.isCreative(), p != null && p.isSpectator())) {
                                        ctx.getSource().sendFailure(Component.literal("§eMob Morphs are Creative-Mode only! In Survival Mode, your companion is a 1:1 real Human Player."));
                                        return 0;
                                    }
                                    
                                    String raw = StringArgumentType.getString(ctx, "mob").trim();
                                    // "player", "reset" and "none" all clear the morph by storing
                                    // an empty id. This check runs before any registry lookup.
                                    if ("player".equalsIgnoreCase(raw) || "reset".equalsIgnoreCase(raw) || "none".equalsIgnoreCase(raw)) {
                                        bot.setMobMorphId("");
                                        ctx.getSource().sendSuccess(() -> Component.literal("§aRestored companion to Player Skin form!"), false);
                                        return 1;
                                    }
                                    
                                    // A bare name gets the minecraft namespace, and all input is
                                    // lower-cased: "Zombie" becomes minecraft:zombie, and
                                    // "MyMod:Golem" becomes mymod:golem. tryParse returns null for
                                    // characters an identifier can't hold, and that lands in the
                                    // unknown-mob branch.
                                    net.minecraft.resources.Identifier rl = raw.contains(":") ? net.minecraft.resources.Identifier.tryParse(raw.toLowerCase(Locale.ROOT)) : net.minecraft.resources.Identifier.tryParse("minecraft:" + raw.toLowerCase(Locale.ROOT));
                                    // Only ids present in the entity type registry are stored, and
                                    // they are stored as the full namespaced string.
                                    if (rl != null && BuiltInRegistries.ENTITY_TYPE.containsKey(rl)) {
                                        bot.setMobMorphId(rl.toString());
                                        ctx.getSource().sendSuccess(() -> Component.literal("§d✦ Morphed companion into §e" + rl + "§d!"), false);
                                        return 1;
                                    } else {
                                        ctx.getSource().sendFailure(Component.literal("§cUnknown mob ID: " + raw));
                                        return 0;
                                    }
                                })
                        )
                )
                .then(Commands.literal("gui").executes(ctx -> {
                    // gui and customize are identical and both need a companion, unlike voice,
                    // which opens a tab even without one.
                    ServerPlayer sp = ctx.getSource().getPlayerOrException();
                    LanrerexEntity bot = find(ctx.getSource());
                    if (bot == null) { noBot(ctx.getSource()); return 0; }
                    LanrerexNetwork.openCustomizeGui(sp, bot);
                    return 1;
                }))
                .then(Commands.literal("customize").executes(ctx -> {
                    ServerPlayer sp = ctx.getSource().getPlayerOrException();
                    LanrerexEntity bot = find(ctx.getSource());
                    if (bot == null) { noBot(ctx.getSource()); return 0; }
                    LanrerexNetwork.openCustomizeGui(sp, bot);
                    return 1;
                }))
                .then(Commands.literal("menu").executes(ctx -> {
                    // menu needs a player source, because the menu is sent as system messages to
                    // that player.
                    Player player = ctx.getSource().getPlayerOrException();
                    LanrerexEntity bot = find(ctx.getSource());
                    if (bot == null) { noBot(ctx.getSource()); return 0; }
                    sendInteractiveMenu(player, bot);
                    return 1;
                }))
                .then(Commands.literal("spawn")
                        .executes(ctx -> spawn(ctx.getSource(), "Lanrerex"))
                        .then(Commands.argument("name", StringArgumentType.word())
                                .executes(ctx -> spawn(ctx.getSource(), StringArgumentType.getString(ctx, "name")))
                        )
                )
                .then(Commands.literal("guard").executes(ctx -> task(ctx.getSource(), Tasks.guard(), "§b⚔ Bodyguard mode activated!")))
                .then(Commands.literal("chop")
                        .executes(ctx -> task(ctx.getSource(), Tasks.chop(64), "§a⛏ Chopping 64 logs & replanting saplings!"))
                        .then(Commands.argument("count", IntegerArgumentType.integer(1, 512))
                                .executes(ctx -> {
                                    int c = IntegerArgumentType.getInteger(ctx, "count");
                                    return task(ctx.getSource(), Tasks.chop(c), "§a⛏ Chopping " + c + " logs!");
                                })
                        )
                )
                .then(Commands.literal("farm")
                        .executes(ctx -> task(ctx.getSource(), Tasks.farm(64), "§e☘ Farming up to 64 crops!"))
                        .then(Commands.argument("count", IntegerArgumentType.integer(1, 512))
                                .executes(ctx -> {
                                    int c = IntegerArgumentType.getInteger(ctx, "count");
                                    return task(ctx.getSource(), Tasks.farm(c), "§e☘ Farming " + c + " crops!");
                                })
                        )
                )
                .then(Commands.literal("store").executes(ctx -> task(ctx.getSource(), Tasks.store(), "§d▣ Storing loot into nearest chest!")))
                .then(Commands.literal("tp").executes(ctx -> {
                    ServerPlayer sp = ctx.getSource().getPlayerOrException();
                    LanrerexEntity bot = find(ctx.getSource());
                    if (bot == null) { noBot(ctx.getSource()); return 0; }
                    // resolveMoveRecallMode picks the recall from three facts: whether the
                    // companion is in survival mode, whether the sender is in creative, and
                    // whether both share the same level object. WALK_OR_SPRINT queues a path task,
                    // TELEPORT_CROSS_DIM moves the companion, and DENY_CROSS_DIM refuses. Any
                    // other mode returns 0 with no message.
                    switch (LanrerexNetwork.PacketPolicy.resolveMoveRecallMode(bot.isSurvivalPlayerMode(), sp.isCreative(), bot.level() == sp.level())) {
                        case WALK_OR_SPRINT -> {
                            // The goto target is the player's block at the moment the command
                            // runs. If the player keeps moving, the target does not follow them.
                            bot.giveTask(Tasks.gotoPos(sp.blockPosition(), false, true));
                            ctx.getSource().sendSuccess(() -> Component.literal("§b➤ " + bot.getName().getString() + " is sprinting to your position!"), false);
                            return 1;
                        }
                        case TELEPORT_CROSS_DIM -> {
                            // teleportToOwnerCrossDim returns the companion that arrived, and the
                            // message takes its name from that result rather than from the earlier
                            // reference.
                            LanrerexEntity arrived = bot.teleportToOwnerCrossDim(sp);
                            ctx.getSource().sendSuccess(() -> Component.literal("§bTeleported " + arrived.getName().getString() + " to your side!"), false);
                            return 1;
                        }
                        case DENY_CROSS_DIM -> {
                            ctx.getSource().sendFailure(Component.literal("§eYour companion is in another dimension — meet at the portal in Survival Mode!"));
                            return 0;
                        }
                        default -> { return 0; }
                    }
                }))
                .then(Commands.literal("sethome").executes(ctx -> {
                    Player p = ctx.getSource().getPlayerOrException();
                    LanrerexEntity bot = find(ctx.getSource());
                    if (bot == null) { noBot(ctx.getSource()); return 0; }
                    // Home is the player's current block position. It is stored on the companion
                    // and can be overwritten by running sethome again.
                    BlockPos pos = p.blockPosition();
                    bot.setHomePos(pos);
                    ctx.getSource().sendSuccess(() -> Component.literal("§aSet companion Home Base to §e" + pos.toShortString() + "§a!"), false);
                    return 1;
                }))
                .then(Commands.literal("home").executes(ctx -> {
                    LanrerexEntity bot = find(ctx.getSource());
                    if (bot == null) { noBot(ctx.getSource()); return 0; }
                    BlockPos home = bot.getHomePos();
                    if (home == null) {
                        ctx.getSource().sendFailure(Component.literal("§cNo home set yet! Use /lanrerex sethome first."));
                        return 0;
                    }
                    // home passes false as the last goto flag, where both tp and the goto command
                    // pass true.
                    bot.giveTask(Tasks.gotoPos(home, false, false));
                    ctx.getSource().sendSuccess(() -> Component.literal("§eSending companion back to Home Base (" + home.toShortString() + ") via Apex 3D Pathfinder!"), false);
                    return 1;
                }))
                .then(Commands.literal("goto")
                        .then(Commands.argument("x", IntegerArgumentType.integer(-30000000, 30000000))
                                .then(Commands.argument("zOrY", IntegerArgumentType.integer(-30000000, 30000000))
                                        .executes(ctx -> {
                                            // Two-arg mode: x, z (auto-surface)
                                            int x = IntegerArgumentType.getInteger(ctx, "x");
                                            int z = IntegerArgumentType.getInteger(ctx, "zOrY");
                                            // Y=64 is only a placeholder for the auto-surfacing goto
                                            BlockPos dest = new BlockPos(x, 64, z);
                                            // Brigadier picks this branch when only two numbers
                                            // are given, so "/lanrerex goto 100 -200" reads zOrY
                                            // as z = -200. A third number moves the command to the
                                            // branch below.
                                            return task(ctx.getSource(), Tasks.gotoPos(dest, true, true), "§b➤ Apex 3D Goto X=" + x + ", Z=" + z + " (auto-surface)!");
                                        })
                                        .then(Commands.argument("z", IntegerArgumentType.integer(-30000000, 30000000))
                                                .executes(ctx -> {
                                                    // Three-arg mode: x, y, z
                                                    int x = IntegerArgumentType.getInteger(ctx, "x");
                                                    // With three numbers the middle one is the height:
                                                    // "goto 100 70 -200" gives (100, 70, -200). Here the
                                                    // second goto flag is false, where the two-number
                                                    // form passes true.
                                                    int y = IntegerArgumentType.getInteger(ctx, "zOrY");
                                                    int z = IntegerArgumentType.getInteger(ctx, "z");
                                                    BlockPos dest = new BlockPos(x, y, z);
                                                    return task(ctx.getSource(), Tasks.gotoPos(dest, false, true), "§b➤ Apex 3D Goto " + dest.toShortString() + "!");
                                                })
                                        )
                                )
                        )
                )
                .then(Commands.literal("pathinfo").executes(ctx -> {
                    LanrerexEntity bot = find(ctx.getSource());
                    if (bot == null) { noBot(ctx.getSource()); return 0; }
                    // Only the diagnostics line comes from the companion's mover. The other lines
                    // are fixed text.
                    ctx.getSource().sendSuccess(() -> Component.literal(
                        "§6=== Continental 2000x2000+ & Apex 3D Pathfinder (v1.5.0) ===\n" +
                        "§b" + bot.getApexMover().getDiagnosticsSummary() + "\n" +
                        "§7Horizon Scale: §aContinental Highway (2000x2000 up to 16384x16384m) + 24,000-Node O(1) Cached 3D A*\n" +
                        "§7Unloaded Terrain Reader: §aACTIVE (Async Seed Heightmap + Rolling 20-TPS Chunk Ticket)\n" +
                        "§7Capabilities: §a3D Diagonal Slopes, Shoreline Vault, Parkour(1-3m), Crouch(1.5m), Live 3-Node Validator, 4-Stage Anti-Stuck, Adaptive Learned Costs, Auto-MLG"
                    ), false);
                    return 1;
                }))
                .then(Commands.literal("scan")
                        .executes(ctx -> runContinentalScan(ctx.getSource(), 2000))
                        .then(Commands.argument("span", IntegerArgumentType.integer(256, 8192))
                                .executes(ctx -> runContinentalScan(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "span")))
                        )
                )
                .then(Commands.literal("equip").executes(ctx -> {
                    LanrerexEntity bot = find(ctx.getSource());
                    if (bot == null) { noBot(ctx.getSource()); return 0; }
                    // Armor and offhand are synced before the best weapon is picked; both calls
                    // work on the companion itself.
                    bot.syncArmorAndOffhand();
                    bot.equipBestWeapon();
                    ctx.getSource().sendSuccess(() -> Component.literal("§aAuto-equipped best weapons, shield, and armor from inventory!"), false);
                    return 1;
                }))
                .then(Commands.literal("mine")
                        .then(Commands.argument("ore", StringArgumentType.word())
                                .suggests(ORE_SUGGESTIONS)
                                .executes(ctx -> mine(ctx.getSource(), StringArgumentType.getString(ctx, "ore"), 64))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1, 512))
                                        .executes(ctx -> mine(ctx.getSource(), StringArgumentType.getString(ctx, "ore"), IntegerArgumentType.getInteger(ctx, "count")))
                                )
                        )
                )
                .then(Commands.literal("buildchem")
                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                .suggests(SCHEM_SUGGESTIONS)
                                .executes(ctx -> buildChem(ctx.getSource(), StringArgumentType.getString(ctx, "name")))
                        )
                )
                .then(Commands.literal("buildhouse")
                        .executes(ctx -> buildHouse(ctx.getSource(), null))
                        .then(Commands.argument("type", StringArgumentType.word())
                                .suggests(HOUSE_SUGGESTIONS)
                                .executes(ctx -> buildHouse(ctx.getSource(), StringArgumentType.getString(ctx, "type")))
                        )
                )
                .then(Commands.literal("attack")
                        .executes(ctx -> task(ctx.getSource(), Tasks.attack("mobs"), "§cAttacking nearby monsters!"))
                        .then(Commands.argument("target", StringArgumentType.word())
                                .executes(ctx -> task(ctx.getSource(), Tasks.attack(StringArgumentType.getString(ctx, "target")), "§cAttacking!"))
                        )
                )
                .then(Commands.literal("follow").executes(ctx -> task(ctx.getSource(), Tasks.follow(), "§aFollowing you!")))
                .then(Commands.literal("give").executes(ctx -> task(ctx.getSource(), Tasks.give(), "§eComing to deliver items...")))
                .then(Commands.literal("wander").executes(ctx -> task(ctx.getSource(), Tasks.wander(), "§eWandering around...")))
                .then(Commands.literal("beatgame").executes(ctx -> task(ctx.getSource(), Tasks.beatGame(), "§6★ Speedrun Mode: Beating Minecraft!")))
                .then(Commands.literal("brain").executes(ctx -> {
                    LanrerexEntity bot = find(ctx.getSource());
                    if (bot == null) { noBot(ctx.getSource()); return 0; }
                    // Flips the brain flag, and the true argument lets the change be broadcast to
                    // operators, as for co-op sharing.
                    boolean nextState = !bot.isBrainEnabled();
                    bot.setBrainEnabled(nextState);
                    ctx.getSource().sendSuccess(() -> Component.literal("Autonomous Brain: " + (nextState ? "§aON§r — bot thinks & survives autonomously" : "§cOFF§r — manual commands only")), true);
                    return 1;
                }))
                .then(Commands.literal("iq").executes(ctx -> {
                    LanrerexEntity bot = find(ctx.getSource());
                    if (bot == null) { noBot(ctx.getSource()); return 0; }
                    // iq and braininfo print the same formatIqReport output.
                    ctx.getSource().sendSuccess(() -> Component.literal(bot.getBotBrain().formatIqReport(bot)), false);
                    return 1;
                }))
                .then(Commands.literal("braininfo").executes(ctx -> {
                    LanrerexEntity bot = find(ctx.getSource());
                    if (bot == null) { noBot(ctx.getSource()); return 0; }
                    ctx.getSource().sendSuccess(() -> Component.literal(bot.getBotBrain().formatIqReport(bot)), false);
                    return 1;
                }))
                .then(Commands.literal("learn").executes(ctx -> {
                    LanrerexEntity bot = find(ctx.getSource());
                    if (bot == null) { noBot(ctx.getSource()); return 0; }
                    // Reading the learning report needs only a companion, not trust; only the
                    // nested reset branch checks trust.
                    ctx.getSource().sendSuccess(() -> Component.literal(bot.getLearning().formatReport(bot)), false);
                    return 1;
                })
                .then(Commands.literal("reset").executes(ctx -> {
                    // Registered under "learn", so the full command is /lanrerex learn reset. It
                    // needs trust, while reading the report does not.
                    ServerPlayer sp = ctx.getSource().getPlayerOrException();
                    LanrerexEntity bot = find(ctx.getSource());
                    if (bot == null) { noBot(ctx.getSource()); return 0; }
                    if (!bot.isTrustedBy(sp)) {
                        ctx.getSource().sendFailure(Component.literal("§cYou are not allowed to reset this companion's memory."));
                        return 0;
                    }
                    bot.getLearning().reset();
                    ctx.getSource().sendSuccess(() -> Component.literal("§e✦ Cleared Adaptive Learning memory (hazards, trails, enemy profiles & bandits) for " + bot.getName().getString() + "."), false);
                    return 1;
                })))
                .then(Commands.literal("stop").executes(ctx -> {
                    LanrerexEntity bot = find(ctx.getSource());
                    // A missing companion returns 0 here without the noBot message.
                    if (bot == null) return 0;
                    bot.stopAllTasks();
                    ctx.getSource().sendSuccess(() -> Component.literal("§eLanrerex bot stopped all tasks."), false);
                    return 1;
                }))
                .then(Commands.literal("status").executes(ctx -> {
                    LanrerexEntity bot = find(ctx.getSource());
                    if (bot == null) { noBot(ctx.getSource()); return 0; }
                    // The inventory shows "empty" or the list size as a stack count, and home
                    // shows "unset" when getHomePos is null.
                    String invStr = bot.getBotInventory().isEmpty() ? "empty" : bot.getBotInventory().size() + " stacks";
                    String homeStr = bot.getHomePos() != null ? bot.getHomePos().toShortString() : "unset";
                    // Health and maximum health are truncated to int, so 19.6 prints as 19, and
                    // food is shown against 20.
                    ctx.getSource().sendSuccess(() -> Component.literal(
                        "§6[Lanrerex Status]§r §d§l" + bot.getBotBrain().getEffectiveIq(bot) + " IQ§r " + bot.getSkill().coloredLabel()
                            + " §7| §eLv." + bot.getBotLevel()
                            + " §7| HP: §c" + (int) bot.getHealth() + "/" + (int) bot.getMaxHealth()
                            + " §7| Food: §6" + bot.getFood() + "/20"
                            + " §7| Mood: §d" + bot.getMood()
                            + " §7| Trait: §b" + bot.getTrait()
                            + " §7| Loyalty: §a" + bot.getRelationship()
                            + "\n§7Task: §f" + bot.getTaskName() 
                            + " §7| Reflex: §a" + bot.getCortex().getLastReflexAction() 
                            + " §7| Inv: §e" + invStr 
                            + " §7| Home: §b" + homeStr
                    ), false);
                    return 1;
                }))
                .then(Commands.literal("schemlist").executes(ctx -> {
                    // schemlist needs no companion and returns the number of schematics found,
                    // which is 0 for an empty folder.
                    File folder = SchemWatcher.getInstance().getFolder();
                    List<String> list = SchemReader.listSchematics(folder);
                    ctx.getSource().sendSuccess(() -> Component.literal(" Folder: §e" + folder.getAbsolutePath()), false);
                    if (list.isEmpty()) {
                        ctx.getSource().sendSuccess(() -> Component.literal(" No .schem files found."), false);
                    } else {
                        ctx.getSource().sendSuccess(() -> Component.literal(" §b" + list.size() + "§r schematic(s): §a" + String.join("§r, §a", list)), false);
                    }
                    return list.size();
                }))
                .then(Commands.literal("remove").executes(ctx -> {
                    // Only the source's own level is scanned, so companions in other dimensions
                    // are never removed here.
                    ServerLevel serverlevel = ctx.getSource().getLevel();
                    boolean isPlayer = ctx.getSource().getEntity() instanceof ServerPlayer;
                    ServerPlayer sp = isPlayer ? (ServerPlayer) ctx.getSource().getEntity() : null;
                    boolean hasOp2 = ctx.getSource().permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
                    UUID senderUuid = sp != null ? sp.getUUID() : null;

                    // Every companion seen is counted, but only those that canRemoveCompanion
                    // allows are collected. The count tells "none exist" apart from "none
                    // allowed".
                    int totalFound = 0;
                    java.util.List<LanrerexEntity> list = new java.util.ArrayList<>();
                    for (net.minecraft.world.entity.Entity e : serverlevel.getAllEntities()) {
                        if (e instanceof LanrerexEntity rb) {
                            totalFound++;
                            if (CommandPolicy.canRemoveCompanion(isPlayer, hasOp2, senderUuid, rb.getOwnerUUID())) {
                                list.add(rb);
                            }
                        }
                    }

                    // The refusal appears only when companions exist but none may be removed. With
                    // no companions at all, the success line reports 0.
                    if (list.isEmpty() && totalFound > 0) {
                        ctx.getSource().sendFailure(Component.literal("§cYou can only remove your own companions (Op level 2 required to remove others')."));
                        return 0;
                    }
                    // Each collected companion has its tasks stopped and is then discarded from
                    // the level.
                    list.forEach(b -> { b.stopAllTasks(); b.discard(); });
                    int count = list.size();
                    // The true flag broadcasts the removal count to operators, and the count is
                    // also the result.
                    ctx.getSource().sendSuccess(() -> Component.literal(" Removed " + count + " Lanrerex bot(s)"), true);
                    return count;
                }))
        );
    }

    /**
     * Sends the menu as plain chat lines to one player: a struck-through divider, a header line,
     * four rows of clickable buttons, and a closing divider. Every button runs a /lanrerex
     * subcommand, so a click acts exactly like typing it, with the same permission checks.
     */
    public static void sendInteractiveMenu(Player player, LanrerexEntity bot) {
        String name = bot.getName().getString();
        player.sendSystemMessage(Component.literal("§8§m---------------------------------------------"));
        // The header shows effective IQ, level, XP against getXpNeededFor at the current level,
        // health truncated to int, food out of 20, and the trait.
        player.sendSystemMessage(Component.literal("§6✦ §l" + name + "§r §d§l[" + bot.getBotBrain().getEffectiveIq(bot) + " IQ]§r §eLv." + bot.getBotLevel() + " §7(" + bot.getXp() + "/" + LanrerexEntity.getXpNeededFor(bot.getBotLevel()) + " XP) §c❤ " + (int) bot.getHealth() + "/" + (int) bot.getMaxHealth() + " §6Food:" + bot.getFood() + "/20 §b[" + bot.getTrait() + "]"));

        // Survival companions, or viewers outside Creative/Spectator, get the locked profile view without the bag
        boolean survivalLocked = bot.isSurvivalPlayerMode() || !player.isCreative() && !player.isSpectator();

        // Row 1: GUI, inventory & basic orders
        net.minecraft.network.chat.MutableComponent row1 = Component.literal(" ")
                .append(btn(survivalLocked ? "[✦ Profile GUI]" : "[✦ Studio GUI]", "/lanrerex gui", "Open Companion Profile & AI Config (or press G)", ChatFormatting.GOLD))
                .append(" ")
                .append(btn("[✦ AI Voice]", "/lanrerex voice", "Configure Gemini / Any AI API & Cloud Emotional TTS!", ChatFormatting.LIGHT_PURPLE));
        // The bag button is left out whenever the view is locked, because /lanrerex inv would
        // refuse in exactly those cases.
        if (!survivalLocked) {
            row1.append(" ")
                    .append(btn("[▣ Bag (H)]", "/lanrerex inv", "Open Real Drag-&-Drop Inventory & Armor Container (or press H)", ChatFormatting.YELLOW));
        }
        row1.append(" ")
                .append(btn("[Follow]", "/lanrerex follow", "Follow you closely", ChatFormatting.GREEN))
                .append(" ")
                .append(btn("[Bodyguard]", "/lanrerex guard", "Protect you & slay monsters", ChatFormatting.AQUA))
                .append(" ")
                .append(btn("[Stop]", "/lanrerex stop", "Cancel current task", ChatFormatting.RED));
        // Each row is sent as its own message, so the rows wrap on their own in chat.
        player.sendSystemMessage(row1);

        // Row 2: work tasks
        net.minecraft.network.chat.MutableComponent row2 = Component.literal(" ")
                .append(btn("[Mine Diamond]", "/lanrerex mine diamond 16", "Branch-mine 16x Diamonds", ChatFormatting.AQUA))
                .append(" ")
                .append(btn("[Mine Iron]", "/lanrerex mine iron 32", "Mine & smelt 32x Iron", ChatFormatting.WHITE))
                .append(" ")
                .append(btn("[Chop Wood]", "/lanrerex chop 32", "Fell trees & replant saplings", ChatFormatting.GOLD))
                .append(" ")
                .append(btn("[Farm]", "/lanrerex farm 32", "Harvest & replant crops", ChatFormatting.GREEN))
                .append(" ")
                .append(btn("[🎣 Fish]", "/lanrerex fish 12", "Autonomous Open-Water Angler & Treasure Fisher!", ChatFormatting.AQUA))
                .append(" ")
                .append(btn("[🍖 Cook]", "/lanrerex cook", "Cook raw food on Campfire/Furnace & smelt raw ores!", ChatFormatting.GOLD))
                .append(" ")
                .append(btn("[🛡 Patrol]", "/lanrerex patrol 20", "Patrol 20m base perimeter, light dark spots & heal Iron Golems!", ChatFormatting.AQUA))
                .append(" ")
                .append(btn("[🔦 Light]", "/lanrerex lightup 24", "Sweep & torch dark caves/perimeters!", ChatFormatting.YELLOW))
                .append(" ")
                .append(btn("[TP]", "/lanrerex tp", "Teleport companion to you", ChatFormatting.YELLOW));
        player.sendSystemMessage(row2);

        // Row 3: building & previews
        net.minecraft.network.chat.MutableComponent row3 = Component.literal(" ")
                .append(btn("[◈ 3D Preview]", "/lanrerex preview WOOD_CABIN", "Interactive 3D Ghost-Block Hologram Preview (Rotate with R, cycle 105 styles with [ / ])", ChatFormatting.AQUA))
                .append(" ")
                .append(btn("[◈ Palace 3D]", "/lanrerex preview ARABIAN_PALACE", "Preview Legendary Arabian Palace in 3D Hologram before building!", ChatFormatting.GOLD))
                .append(" ")
                .append(btn("[⚡ 4-Bot Squad]", "/lanrerex squad deploy", "Deploy 4-Bot Specialized Colony Squad (Bodyguard + Miner + Builder + Forester)!", ChatFormatting.LIGHT_PURPLE))
                .append(" ")
                .append(btn("[Store Chest]", "/lanrerex store", "Deposit loot in nearest chest", ChatFormatting.YELLOW));
        player.sendSystemMessage(row3);

        // Row 4: auto & config
        net.minecraft.network.chat.MutableComponent row4 = Component.literal(" ")
                .append(btn("[★ Beat Game]", "/lanrerex beatgame", "Full Minecraft Speedrun AI!", ChatFormatting.GOLD))
                .append(" ")
                .append(btn("[Skill: " + bot.getSkillTierSetting().getDisplayName() + "]", "/lanrerex skill next", "Cycle Companion Proficiency: Rookie > Skilled > Pro > Elite > Legendary > Adaptive", ChatFormatting.LIGHT_PURPLE))
                .append(" ")
                .append(btn("[130 IQ Cortex]", "/lanrerex iq", "Inspect live 130 IQ Bayesian Brain, 20-TPS Reflexes & Workshop upgrades", ChatFormatting.LIGHT_PURPLE))
                .append(" ")
                .append(btn("[Adaptive Learn]", "/lanrerex learn", "Inspect Persistent Adaptive Learning: spatial hazards, trusted trails, enemy profiles & bandit weights", ChatFormatting.AQUA))
                .append(" ")
                .append(btn("[Brain: " + (bot.isBrainEnabled() ? "ON" : "OFF") + "]", "/lanrerex brain", "Toggle autonomous Utility AI Brain", bot.isBrainEnabled() ? ChatFormatting.GREEN : ChatFormatting.GRAY))
                .append(" ")
                .append(btn("[Scan 2000×2000]", "/lanrerex scan 2000", "Read & index 2000x2000 blocks (4,000,000m²) into the Continental Pathfinder Atlas!", ChatFormatting.AQUA))
                .append(" ")
                .append(btn("[Path Info]", "/lanrerex pathinfo", "Inspect Continental 2000x2000+ & Apex 3D Pathfinder telemetry", ChatFormatting.YELLOW))
                .append(" ")
                .append(btn("[Co-Op: " + (bot.isSharedCoop() ? "ON" : "OFF") + "]", "/lanrerex share coop", "Toggle Co-Op friend sharing in Multiplayer/LAN", bot.isSharedCoop() ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.GRAY))
                .append(" ")
                .append(btn("[Share Link]", "/lanrerex share link", "Print clickable CurseForge mod link to share", ChatFormatting.AQUA))
                .append(" ")
                .append(btn("[Status]", "/lanrerex status", "Detailed stats & inventory", ChatFormatting.WHITE));
        player.sendSystemMessage(row4);
        player.sendSystemMessage(Component.literal("§8§m---------------------------------------------"));
    }

    /**
     * Builds one bold, coloured label. Clicking it runs cmd as the player who clicks, and hovering
     * shows the description followed by the command, so the hover for [Stop] ends with "Click:
     * /lanrerex stop".
     */
    private static net.minecraft.network.chat.MutableComponent btn(String label, String cmd, String hover, ChatFormatting color) {
        return Component.literal(label)
                .withStyle(net.minecraft.network.chat.Style.EMPTY
                        .withColor(color)
                        .withBold(true)
                        .withClickEvent(new net.minecraft.network.chat.ClickEvent.RunCommand(cmd))
                        .withHoverEvent(new net.minecraft.network.chat.HoverEvent.ShowText(Component.literal(hover + "\n§7Click: §e" + cmd)))
                );
    }

    /**
     * Creates the companion from the registered entity type, places it next to the player, and
     * sets its owner and name before adding it to the level, so it enters the world already owned
     * and named. Any exception, including a non-player source, becomes an "Error:" message and
     * result 0.
     */
    private static int spawn(CommandSourceStack src, String name) {
        try {
            Player player = src.getPlayerOrException();
            ServerLevel serverlevel = src.getLevel();
            LanrerexEntity bot = Lanrerex.ROAMER.get().create(serverlevel, EntitySpawnReason.COMMAND);
            // create can return null, which is reported before anything touches the level.
            if (bot == null) { src.sendFailure(Component.literal(" Failed to create Lanrerex bot!")); return 0; }
            // findSafeSpawnPos is asked about the block one step diagonally from the player's
            // feet. The +0.5 offsets then centre the companion on the X and Z of the block it
            // returns.
            BlockPos safeSpawn = com.lanrerex.ai.BotUtils.findSafeSpawnPos(serverlevel, player.blockPosition().offset(1, 0, 1));
            bot.setPos(safeSpawn.getX() + 0.5, safeSpawn.getY(), safeSpawn.getZ() + 0.5);
            bot.setOwner(player);
            // A null or whitespace name is emptied, clamped to 32 by the packet policy, and falls
            // back to "Lanrerex" when blank.
            String clampedName = LanrerexNetwork.PacketPolicy.clampPacketUtf(name == null ? "" : name.trim(), 32);
            if (clampedName.isBlank()) clampedName = "Lanrerex";
            bot.setCustomName(Component.literal(clampedName));
            bot.setCustomNameVisible(true);
            // The entity joins the level only after position, owner and name are set.
            serverlevel.addFreshEntity(bot);
            final String finalName = clampedName;
            src.sendSuccess(() -> Component.literal("§a✦ Spawned '" + finalName + "' — Shift+Right-Click or type /lanrerex menu!"), true);
            // After the broadcast success line, the spawning player gets the full menu for the new
            // companion.
            sendInteractiveMenu(player, bot);
            return 1;
        } catch (Exception exception) { src.sendFailure(Component.literal("Error: " + exception.getMessage())); return 0; }
    }

    /**
     * The ore word is upper-cased and hyphens become underscores before valueOf, so
     * "ancient-debris" matches ANCIENT_DEBRIS. valueOf throws for any other word; the inner catch
     * prints the options, and the outer catch reports any other exception.
     */
    private static int mine(CommandSourceStack src, String oreName, int count) {
        try {
            LanrerexEntity bot = find(src); if (bot == null) { noBot(src); return 0; }
            MineTask.TargetOre targetOre;
            try { targetOre = MineTask.TargetOre.valueOf(oreName.toUpperCase().replace('-', '_')); }
            catch (Exception exception) { src.sendFailure(Component.literal("Unknown ore: " + oreName + " | Options: diamond, iron, gold, coal, emerald, copper, lapis, redstone, ancient_debris, any")); return 0; }
            bot.giveTask(new MineTask(targetOre, count));
            // The confirmation repeats the ore word as typed, not the enum constant, and the true
            // flag broadcasts it to operators.
            src.sendSuccess(() -> Component.literal("§b⛏ Mining " + count + "x " + oreName + "!"), true);
            return 1;
        } catch (Exception exception) { src.sendFailure(Component.literal("Error: " + exception.getMessage())); return 0; }
    }

    /**
     * Resolves the schematic with the same name steps as previewschem, then queues a
     * BuildSchemTask near the companion. The not-found path here always prints the folder path and
     * says when the folder holds no .schem files.
     */
    private static int buildChem(CommandSourceStack src, String nameRaw) {
        try {
            LanrerexEntity bot = find(src); if (bot == null) { noBot(src); return 0; }
            String s = nameRaw.strip();
            if (s.toLowerCase(Locale.ROOT).endsWith(".schem")) s = s.substring(0, s.length() - 6).strip();
            File folder = SchemWatcher.getInstance().getFolder();
            File file = SchemReader.resolveFile(folder, s);
            if (file == null) {
                List<String> list = SchemReader.listSchematics(folder);
                src.sendFailure(Component.translatable("command.lanrerex.scheminfo.not_found", s));
                src.sendFailure(Component.literal(" Folder: " + folder.getAbsolutePath() + "\n" + (list.isEmpty() ? " No .schem files found." : " Available: §a" + String.join("§r, §a", list))));
                return 0;
            }
            SchemReader.SchemSummary summary = SchemReader.readSummary(file);
            if (summary == null) { src.sendFailure(Component.translatable("command.lanrerex.scheminfo.invalid", file.getName())); return 0; }
            // The task is keyed by the summary's name, not the typed text. Its anchor is fixed
            // when the task is queued: the companion's block shifted by (2, 0, 2).
            bot.giveTask(new BuildSchemTask(summary.name(), bot.blockPosition().offset(2, 0, 2)));
            src.sendSuccess(() -> Component.translatable("command.lanrerex.buildchem.starting",
                    file.getName(),
                    SchemReader.formatDimensions(summary.width(), summary.height(), summary.length()),
                    summary.nonAirBlocks(), Math.max(1L, file.length() / 1024L)), true);
            return 1;
        } catch (Exception exception) { src.sendFailure(Component.literal("Error: " + exception.getMessage())); return 0; }
    }

    /**
     * A null or empty type builds a random blueprint chosen with a new unseeded Random. Otherwise
     * the upper-cased name must match a HouseType constant exactly, and a mismatch is reported
     * with result 0. Either way, the build anchor is the companion's block shifted by (3, 0, 3).
     */
    private static int buildHouse(CommandSourceStack src, String typeName) {
        try {
            LanrerexEntity bot = find(src); if (bot == null) { noBot(src); return 0; }
            HouseBuilder.HouseType houseType = null;
            if (typeName != null && !typeName.isEmpty()) {
                try { houseType = HouseBuilder.HouseType.valueOf(typeName.toUpperCase()); }
                catch (Exception exception) { src.sendFailure(Component.literal("Unknown type: " + typeName + " | 105 types available via tab-completion (e.g. ARABIAN_PALACE, CYBER_CITADEL, WOOD_CABIN, SAMURAI_CASTLE)!")); return 0; }
            }
            BuildHouseTask buildTask = houseType != null
                    ? Tasks.buildHouse(bot.blockPosition().offset(3, 0, 3), houseType)
                    : Tasks.buildHouse(bot.blockPosition().offset(3, 0, 3), new Random());
            bot.giveTask(buildTask);
            // The message names the chosen constant, or says "random blueprint" when none was
            // given.
            String label = houseType != null ? houseType.name() : "random blueprint";
            src.sendSuccess(() -> Component.literal("§d⌂ Building " + label + "!"), false);
            return 1;
        } catch (Exception exception) { src.sendFailure(Component.literal("Error: " + exception.getMessage())); return 0; }
    }

    /**
     * Common path for simple orders: find the companion, give it the task the caller already
     * built, and print msg. The task object is built by the caller even when no companion turns
     * up.
     */
    private static int task(CommandSourceStack src, RoamerTask t, String msg) {
        try {
            LanrerexEntity bot = find(src); if (bot == null) { noBot(src); return 0; }
            bot.giveTask(t); src.sendSuccess(() -> Component.literal(msg), false); return 1;
        } catch (Exception exception) { src.sendFailure(Component.literal("Error: " + exception.getMessage())); return 0; }
    }

    /**
     * Picks a companion for the player in a fixed order: first one being looked at within 24
     * blocks among those owned or trusted, then the nearest owned within 256 blocks on X and Z
     * over the full height, then any owned companion in this level, then in the other levels, then
     * trusted ones in the same level order, and last the nearest unowned companion within 64
     * blocks. Returns null if none match.
     */
    public static LanrerexEntity findForPlayer(ServerLevel level, Player player) {
        net.minecraft.world.phys.Vec3 eye = player.getEyePosition();
        net.minecraft.world.phys.Vec3 look = player.getLookAngle().normalize();
        // The ray runs 24 blocks along the unit look vector, the same reach as the box used to
        // gather candidates.
        net.minecraft.world.phys.Vec3 rayEnd = eye.add(look.scale(24.0));
        LanrerexEntity lookedAt = null;
        double bestLookScore = Double.MAX_VALUE;
        for (LanrerexEntity cand : level.getEntitiesOfClass(LanrerexEntity.class, player.getBoundingBox().inflate(24.0),
                b -> b.isAlive() && (player.getUUID().equals(b.getOwnerUUID()) || b.isTrustedBy(player)))) {
            // Boxes are grown by 0.35 on each side so a slightly off aim still counts as a direct
            // hit. Direct hits are ranked by distance from the eye, and the first clip point is
            // used.
            java.util.Optional<net.minecraft.world.phys.Vec3> hit = cand.getBoundingBox().inflate(0.35).clip(eye, rayEnd);
            if (hit.isPresent()) {
                double d = eye.distanceTo(hit.get());
                if (d < bestLookScore) { bestLookScore = d; lookedAt = cand; }
                continue;
            }
            // A candidate the ray misses can still be picked if its centre lies in a narrow cone
            // around the look direction. Centres closer than 0.2 or farther than 24 blocks are
            // skipped.
            net.minecraft.world.phys.Vec3 toCenter = cand.getBoundingBox().getCenter().subtract(eye);
            double dist = toCenter.length();
            if (dist <= 0.2 || dist > 24.0) continue;
            double dot = toCenter.scale(1.0 / dist).dot(look);
            // A dot product below 0.972 means the centre is too far off the look axis to count.
            if (dot < 0.972) continue;
            // The cone score grows with distance and with how far off-axis the centre is, and it
            // shares bestLookScore with direct hits, so the two kinds compete. A centre 10 blocks
            // away dead ahead (dot 1.0) scores 10; at dot 0.98 it scores 10.2; both beat a direct
            // hit at 12.
            double score = dist * (2.0 - dot);
            if (score < bestLookScore) { bestLookScore = score; lookedAt = cand; }
        }
        // Any look match wins outright, and the wider searches below run only when nothing was
        // aimed at.
        if (lookedAt != null) return lookedAt;
        int minY = level.getMinY(); int maxY = level.getMaxY();
        // The owned search spans 256 blocks each way on X and Z and the level's whole height.
        // Unlike the look pass, it has no isAlive filter.
        AABB search = new AABB(player.getX() - 256.0, minY, player.getZ() - 256.0, player.getX() + 256.0, maxY, player.getZ() + 256.0);
        List<LanrerexEntity> owned = level.getEntitiesOfClass(LanrerexEntity.class, search, b -> player.getUUID().equals(b.getOwnerUUID()));
        if (!owned.isEmpty()) {
            // Squared distance ranks candidates the same way as true distance, without a square
            // root.
            return owned.stream().min(Comparator.comparingDouble(b -> b.distanceToSqr(player))).orElse(null);
        }
        // From here on, a search returns the first match in iteration order rather than the
        // nearest, over this whole level first and then every other level of the server.
        for (net.minecraft.world.entity.Entity e : level.getAllEntities()) {
            if (e instanceof LanrerexEntity bot && bot.isAlive() && player.getUUID().equals(bot.getOwnerUUID())) return bot;
        }
        for (ServerLevel otherLevel : level.getServer().getAllLevels()) {
            if (otherLevel == level) continue;
            for (net.minecraft.world.entity.Entity e : otherLevel.getAllEntities()) {
                if (e instanceof LanrerexEntity bot && bot.isAlive() && player.getUUID().equals(bot.getOwnerUUID())) return bot;
            }
        }
        // Trusted companions are considered only after no owned companion has been found in any
        // level.
        for (net.minecraft.world.entity.Entity e : level.getAllEntities()) {
            if (e instanceof LanrerexEntity bot && bot.isAlive() && bot.isTrustedBy(player)) return bot;
        }
        for (ServerLevel otherLevel : level.getServer().getAllLevels()) {
            if (otherLevel == level) continue;
            for (net.minecraft.world.entity.Entity e : otherLevel.getAllEntities()) {
                if (e instanceof LanrerexEntity bot && bot.isAlive() && bot.isTrustedBy(player)) return bot;
            }
        }
        // Last resort: a living companion with no owner within 64 blocks of the player's box,
        // nearest first. Companions owned by other players are never returned at this step.
        return level.getEntitiesOfClass(LanrerexEntity.class, player.getBoundingBox().inflate(64.0), b -> b.isAlive() && b.getOwnerUUID() == null)
                .stream().min(Comparator.comparingDouble(b -> b.distanceToSqr(player))).orElse(null);
    }

    /**
     * Players go through findForPlayer. Any other source, such as the console, gets the nearest
     * companion within a 128-block cube around the source position, with no owner filter. Any
     * exception during the lookup gives null, which callers report as no companion.
     */
    private static LanrerexEntity find(CommandSourceStack src) {
        try {
            if (src.getEntity() instanceof Player p) return findForPlayer(src.getLevel(), p);
            net.minecraft.world.phys.Vec3 v = src.getPosition();
            return src.getLevel().getEntitiesOfClass(LanrerexEntity.class, new AABB(v.x - 128, v.y - 128, v.z - 128, v.x + 128, v.y + 128, v.z + 128), ex -> true)
                    .stream().min(Comparator.comparingDouble(b -> b.distanceToSqr(v.x, v.y, v.z))).orElse(null);
        } catch (Exception exception) { return null; }
    }

    /**
     * The real inventory opens only when the companion is not in survival mode and the sender is
     * in creative or spectator; every other case gets the locked message. This is the same
     * condition under which the menu shows its bag button.
     */
    private static int openCompanionInventoryCommand(CommandSourceStack src, ServerPlayer sp) {
        LanrerexEntity bot = find(src);
        if (bot == null) { noBot(src); return 0; }
        if (!bot.isSurvivalPlayerMode() && (sp.isCreative() || sp.isSpectator())) {
            // The result follows openRealInventory, so a screen that fails to open returns 0 with
            // no extra message from here.
            return bot.openRealInventory(sp) ? 1 : 0;
        }
        src.sendFailure(Component.translatable("message.lanrerex.survival_inv_locked"));
        return 0;
    }

    /**
     * Holds the permission, cap, cooldown and help-topic rules as static methods over plain
     * values, so each can be called without a command source. Its only state is the scan cooldown
     * map, which stays for as long as the class is loaded unless one of the clear methods empties
     * it.
     */
    public static final class CommandPolicy {
        private CommandPolicy() {}

        /**
         * A non-op scan is capped at 4096 blocks a side and an op scan at 8192. The default
         * cooldown is one scan per actor every 10 seconds.
         */
        public static final int NON_OP_MAX_SCAN_SPAN = 4096;
        public static final int OP_MAX_SCAN_SPAN = 8192;
        public static final long SCAN_COOLDOWN_MS = 10_000L;

        /**
         * Maps each actor to the time of its last accepted scan, in milliseconds. It is a
         * concurrent map, so compute runs atomically for each key.
         */
        private static final java.util.Map<UUID, Long> SCAN_LAST_MS = new java.util.concurrent.ConcurrentHashMap<>();

        /**
         * A player without gamemaster level may remove only a companion whose owner UUID equals
         * their own; an unowned companion compares unequal and is refused. Non-player sources and
         * ops are always allowed.
         */
        public static boolean canRemoveCompanion(boolean isPlayerSender, boolean hasOpLevel2, UUID senderUuid, UUID botOwnerUuid) {
            if (isPlayerSender && !hasOpLevel2) return senderUuid != null && senderUuid.equals(botOwnerUuid);
            return true;
        }

        /**
         * A survival-mode companion can never be morphed. Otherwise a non-player source always
         * can, and a player needs creative or spectator mode.
         */
        public static boolean canMorphCompanion(boolean botSurvivalMode, boolean isPlayerSender, boolean isCreative, boolean isSpectator) {
            if (botSurvivalMode) return false;
            return !isPlayerSender || isCreative || isSpectator;
        }

        /**
         * Clamps into 256..max. Without op, 10000 gives 4096; with op, 6000 stays 6000; and 100
         * becomes 256 either way.
         */
        public static int capScanSpan(int requestedSpan, boolean hasOpLevel2) {
            int max = hasOpLevel2 ? OP_MAX_SCAN_SPAN : NON_OP_MAX_SCAN_SPAN;
            return Math.max(256, Math.min(max, requestedSpan));
        }

        /**
         * Returns 0 and records nowMs when a scan may go ahead, or the milliseconds left when it
         * may not. A refused call keeps the old timestamp, so repeated tries do not extend the
         * wait. With a 10000 ms cooldown, a last scan at 1000 and now at 4000 give elapsed 3000
         * and a return of 7000. A bypass, a null actor or a cooldown of 0 or less returns 0
         * without recording anything.
         */
        public static long tryConsumeScanCooldown(UUID actorId, long nowMs, long cooldownMs, boolean bypass) {
            if (bypass || actorId == null || cooldownMs <= 0L) return 0L;
            // A one-element array carries the result out of the remapping lambda, which cannot
            // assign to a local variable.
            final long[] remaining = new long[1];
            SCAN_LAST_MS.compute(actorId, (id, prev) -> {
                if (prev != null) {
                    long elapsed = nowMs - prev;
                    // A negative elapsed time, as when the clock moves backwards, counts as
                    // expired, and the timestamp is replaced with nowMs.
                    if (elapsed >= 0 && elapsed < cooldownMs) {
                        remaining[0] = cooldownMs - elapsed;
                        return prev;
                    }
                }
                remaining[0] = 0L;
                return nowMs;
            });
            return remaining[0];
        }

        /**
         * Empties the whole map, so every actor's next scan is allowed at once.
         */
        public static void clearScanCooldowns() {
            SCAN_LAST_MS.clear();
        }

        /**
         * Drops one actor's entry so its next scan is allowed at once. A null actor is ignored.
         */
        public static void clearScanCooldown(UUID actorId) {
            if (actorId != null) SCAN_LAST_MS.remove(actorId);
        }

        /**
         * Reduces any input to one of five topics by stripping it, lower-casing it and matching
         * alias lists. Null, blank or unknown input gives basics; " Chat " gives ai, and "co-op"
         * gives squad.
         */
        public static String resolveHelpTopic(String raw) {
            if (raw == null) return "basics";
            String clean = raw.strip().toLowerCase(Locale.ROOT);
            if (clean.isEmpty() || "basics".equals(clean) || "basic".equals(clean) || "general".equals(clean) || "overview".equals(clean) || "keys".equals(clean) || "hotkeys".equals(clean)) return "basics";
            if ("ai".equals(clean) || "voice".equals(clean) || "tts".equals(clean) || "chat".equals(clean) || "gemini".equals(clean) || "mic".equals(clean)) return "ai";
            if ("tasks".equals(clean) || "task".equals(clean) || "mine".equals(clean) || "farm".equals(clean) || "chop".equals(clean) || "fish".equals(clean) || "cook".equals(clean) || "smelt".equals(clean) || "patrol".equals(clean)) return "tasks";
            if ("build".equals(clean) || "building".equals(clean) || "schem".equals(clean) || "schematic".equals(clean) || "schematics".equals(clean) || "blueprint".equals(clean) || "preview".equals(clean) || "house".equals(clean)) return "build";
            if ("squad".equals(clean) || "coop".equals(clean) || "co-op".equals(clean) || "team".equals(clean) || "army".equals(clean)) return "squad";
            return "basics";
        }
    }

    /**
     * The shared failure message for every branch that calls it when find returns null.
     */
    private static void noBot(CommandSourceStack src) {
        src.sendFailure(Component.literal("§cNo Lanrerex companion nearby! Use §e/lanrerex spawn§c or right-click with a Commander Wand!"));
    }

    /**
     * Checks the cooldown first, then looks for a companion to centre the scan on; without one it
     * scans around the source position in the source's level. The span is capped by permission,
     * and scanRegionAsync sends the summary later through its report callback. The method returns
     * 1 once the scan has started, not when it finishes.
     */
    public static int runContinentalScan(CommandSourceStack src, int spanBlocks) {
        boolean hasOp2 = src.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
        // Every source without an entity maps to the same constant UUID, so the console and all
        // command blocks share one cooldown entry.
        UUID actorId = src.getEntity() != null ? src.getEntity().getUUID() : new UUID(0L, 0L);
        // Gamemaster permission is passed as the bypass, so an op's scan is never refused and
        // leaves no timestamp behind.
        long remainingMs = CommandPolicy.tryConsumeScanCooldown(actorId, System.currentTimeMillis(), CommandPolicy.SCAN_COOLDOWN_MS, hasOp2);
        if (remainingMs > 0) {
            // Rounds up to whole seconds with a floor of 1: 7000 ms gives 7, and 1 ms gives 1.
            long remSec = Math.max(1L, (remainingMs + 999L) / 1000L);
            src.sendFailure(Component.literal("§eContinental Radar is recharging (" + remSec + "s remaining)."));
            return 0;
        }
        LanrerexEntity bot = find(src);
        // The companion's own level is used only when it is a ServerLevel; otherwise the source's
        // level is scanned.
        ServerLevel level = bot != null && bot.level() instanceof ServerLevel botLevel ? botLevel : src.getLevel();
        BlockPos center = bot != null ? bot.blockPosition() : net.minecraft.core.BlockPos.containing(src.getPosition());
        // The span in the messages and the span handed to the planner are both the capped value,
        // not the requested one.
        int clamped = CommandPolicy.capScanSpan(spanBlocks, hasOp2);
        // The area is computed as a long for the message, so 2000 gives 4,000,000 square metres.
        long totalArea = (long) clamped * (long) clamped;
        src.sendSuccess(() -> Component.literal(
                "§b✦ Scanning Continental Terrain Grid §e" + clamped + "×" + clamped + " blocks§b ("
                        + String.format("%,d", totalArea) + " m²) around §f" + center.toShortString() + "§b..."), false);
        ContinentalPathPlanner.scanRegionAsync(level, center, clamped, report -> {
            // Clamping the cell count to at least 1 keeps the percentages from dividing by zero
            // when no cells were read. Each percentage is rounded, so 1234 land cells out of 2000
            // gives 62.
            int total = Math.max(1, report.totalCellsRead());
            int landPct = (int) Math.round(100.0 * report.landCells() / total);
            int waterPct = (int) Math.round(100.0 * report.waterCells() / total);
            // The callback reuses src, so the report goes to whoever started the scan.
            src.sendSuccess(() -> Component.literal(
                    "§a✔ [Continental Radar " + report.spanBlocks() + "×" + report.spanBlocks() + "] §f"
                    + String.format("%,d", report.totalCellsRead()) + " cells (" + report.strideBlocks()
                    + "m stride) read in §e" + report.elapsedMillis() + "ms§f!"
                    + "\n  §7Land: §a" + landPct + "%§7 | Water/Ocean: §b" + waterPct + "%§7 | Cliffs: §6"
                    + report.steepCells() + "§7 | Hazards/Void: §c" + report.hazardOrVoidCells()
                    + "§7 | Y-Range: §e[" + report.minSurfaceY() + " .. " + report.maxSurfaceY()
                    + "]§7 | Atlas Cache: §d" + String.format("%,d", report.atlasTotalCells()) + " cells"), false);
        });
        return 1;
    }

    /**
     * The presence of LanrerexDeathX marks a recorded death site, and the other fields fall back
     * to defaults. An empty dimension is treated as the companion's current one. The comparison
     * uses the companion's dimension, not the player's.
     */
    public static boolean dispatchRecoverLoot(ServerPlayer sp, LanrerexEntity bot) {
        // Null inputs return false without sending any message.
        if (sp == null || bot == null) return false;
        CompoundTag pData = RoamerEvents.getPlayerPersistedData(sp);
        // A missing record is shown as an action-bar overlay, while a record in another dimension
        // goes to chat with its coordinates.
        if (!pData.contains("LanrerexDeathX")) {
            sp.sendOverlayMessage(Component.literal("§eNo unrecovered companion death site recorded!"));
            return false;
        }
        String deathDim = pData.getStringOr("LanrerexDeathDim", "");
        String curDim = bot.level().dimension().identifier().toString();
        int dx = pData.getIntOr("LanrerexDeathX", 0);
        int dy = pData.getIntOr("LanrerexDeathY", 64);
        int dz = pData.getIntOr("LanrerexDeathZ", 0);
        // A record whose dimension string differs from the companion's prints the site and returns
        // false. The stored record is only read in this method and never removed.
        if (!deathDim.isEmpty() && !deathDim.equals(curDim)) {
            sp.sendSystemMessage(Component.literal("§eLast companion death site is in §f" + deathDim + "§e at (" + dx + ", " + dy + ", " + dz + ")!"));
            return false;
        }
        net.minecraft.core.BlockPos deathPos = new net.minecraft.core.BlockPos(dx, dy, dz);
        // The recover task gets the stored block position, and true is returned as soon as the
        // task is queued.
        bot.giveTask(Tasks.recoverLoot(deathPos));
        return true;
    }

    /**
     * The resolved topic is appended to a translation key, so one help key per topic covers every
     * alias. Below it, a row of buttons runs help again for each topic.
     */
    private static int sendHelpTopic(CommandSourceStack src, String rawTopic) {
        String topic = CommandPolicy.resolveHelpTopic(rawTopic);
        src.sendSuccess(() -> Component.translatable("command.lanrerex.help." + topic), false);
        MutableComponent topicLinks = Component.literal(" ")
                .append(btn("[Basics]", "/lanrerex help basics", "Core commands & hotkeys", ChatFormatting.GOLD))
                .append(" ")
                .append(btn("[AI & Voice]", "/lanrerex help ai", "Slash-free chat, Mic [Z] & Cloud TTS", ChatFormatting.LIGHT_PURPLE))
                .append(" ")
                .append(btn("[Tasks]", "/lanrerex help tasks", "Mining, farming, fishing, cooking & patrol", ChatFormatting.GREEN))
                .append(" ")
                .append(btn("[Build & Schem]", "/lanrerex help build", "105 houses, 3D preview & .schem tools", ChatFormatting.AQUA))
                .append(" ")
                .append(btn("[Squad & Co-Op]", "/lanrerex help squad", "4-bot squad & player trust", ChatFormatting.YELLOW));
        // topicLinks is built once and returned by the supplier each time it is called.
        src.sendSuccess(() -> topicLinks, false);
        return 1;
    }

    /**
     * The header and key lines are always sent. The companion line fills in name, effective IQ,
     * skill name, squad role and current task; without a companion a no-companion line is sent
     * instead. Always returns 1.
     */
    private static int sendCodexSummary(CommandSourceStack src) {
        src.sendSuccess(() -> Component.translatable("command.lanrerex.codex.header"), false);
        src.sendSuccess(() -> Component.translatable("command.lanrerex.codex.keys"), false);
        LanrerexEntity bot = find(src);
        if (bot != null) {
            src.sendSuccess(() -> Component.translatable("command.lanrerex.codex.bot",
                bot.getName().getString(),
                bot.getBotBrain().getEffectiveIq(bot),
                bot.getSkill().getDisplayName(),
                bot.getSquadRole().name(),
                bot.getTaskName()), false);
        } else {
            src.sendSuccess(() -> Component.translatable("command.lanrerex.codex.no_bot"), false);
        }
        return 1;
    }

    /**
     * Uses the same name steps as previewschem and returns 0 for a missing or unreadable file.
     * Otherwise it prints size, non-air count, file size and top materials, followed by buttons
     * that run previewschem and buildchem.
     */
    private static int inspectSchematicInfo(CommandSourceStack src, String rawName) {
        // A null name is treated as empty before stripping.
        String clean = rawName == null ? "" : rawName.strip();
        if (clean.toLowerCase(Locale.ROOT).endsWith(".schem")) {
            clean = clean.substring(0, clean.length() - 6).strip();
        }
        java.io.File folder = com.lanrerex.schematic.SchemWatcher.getInstance().getFolder();
        java.io.File file = com.lanrerex.schematic.SchemReader.resolveFile(folder, clean);
        if (file == null) {
            java.util.List<String> list = com.lanrerex.schematic.SchemReader.listSchematics(folder);
            String missingName = clean;
            src.sendFailure(Component.translatable("command.lanrerex.scheminfo.not_found", missingName));
            if (!list.isEmpty()) src.sendFailure(Component.literal(" Available: §a" + String.join("§r, §a", list)));
            return 0;
        }
        com.lanrerex.schematic.SchemReader.SchemSummary summary = com.lanrerex.schematic.SchemReader.readSummary(file);
        if (summary == null) {
            src.sendFailure(Component.translatable("command.lanrerex.scheminfo.invalid", file.getName()));
            return 0;
        }
        // An empty materials list shows as a single dash.
        String mats = summary.topMaterials().isEmpty() ? "-" : String.join(", ", summary.topMaterials());
        // File size comes from the summary here, not from the File, and is shown in whole KiB with
        // a floor of 1.
        src.sendSuccess(() -> Component.translatable("command.lanrerex.scheminfo.summary",
                summary.name(),
                com.lanrerex.schematic.SchemReader.formatDimensions(summary.width(), summary.height(), summary.length()),
                summary.nonAirBlocks(),
                Math.max(1L, summary.fileSizeBytes() / 1024L),
                mats), false);
        // Both buttons use summary.name() rather than the typed text when they build their
        // commands.
        MutableComponent actions = Component.literal(" ")
                .append(btn("[◈ 3D Preview]", "/lanrerex previewschem " + summary.name(), "Open 3D Hologram Preview for " + summary.name(), ChatFormatting.AQUA))
                .append(" ")
                .append(btn("[Build]", "/lanrerex buildchem " + summary.name(), "Order companion to build " + summary.name(), ChatFormatting.GREEN));
        src.sendSuccess(() -> actions, false);
        return 1;
    }
}
