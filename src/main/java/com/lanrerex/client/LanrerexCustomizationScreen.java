/*
 * Builds the client-side settings screen for one companion entity; with no entity it becomes a
 * variant that shows only the voice/AI tab. Appearance edits are pushed straight onto the client
 * entity through syncPreviewState so the portrait updates live. The full value set reaches the
 * server only through sendConfigPacket, which Save, Apply, Bag, the orders and the squad switcher
 * call. Voice/AI controls write directly into the shared ClientAiVoiceConfig, and
 * commitAiVoiceConfig saves it. onClose either keeps everything or rolls both the entity and the
 * voice config back to the snapshots taken on open or refreshed later, and refreshAllLabels
 * rebuilds button text from the live fields after every change.
 */
package com.lanrerex.client;

import com.lanrerex.ai.SkillTier;
import com.lanrerex.client.voice.ClientAiVoiceConfig;
import com.lanrerex.client.voice.ClientMicPushToTalk;
import com.lanrerex.client.voice.ClientVoicePlayer;
import com.lanrerex.client.voice.GeminiInteractiveVoiceEngine;
import com.lanrerex.entity.LanrerexEntity;
import com.lanrerex.network.LanrerexNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * init creates every widget for all four tabs at once and records each in one of four per-tab
 * lists. Switching tabs therefore only flips visibility, and the live fields below are the single
 * source of truth for labels and for the packet.
 */
public class LanrerexCustomizationScreen extends Screen {

    /**
     * Indexed by skinPreset. The preset button cycles modulo this length, so there are 10
     * positions (0-9). The "(4px)"/"(3px)" text is only a label here; the arm model is chosen
     * separately by armMode.
     */
    private static final String[] PRESET_NAMES = {
            "Steve (4px)", "Noor (4px)", "Sunny (4px)", "Zuri (4px)", "Makena (4px)",
            "Alex (3px)", "Ari (3px)", "Makena (3px)", "Kai (3px)", "Efe (3px)"
    };
    /**
     * Indexed by armMode, which is sent to the server as is. Clicking cycles Auto (0) → 4px (1) →
     * 3px (2) → Auto.
     */
    private static final String[] ARM_MODES = { "Auto", "4px", "3px" };
    /**
     * Indexed by nameTagMode. Each entry starts with a § colour code, which Minecraft renders as
     * text colour. In survival the tag button shows a fixed label instead of this array.
     */
    private static final String[] TAG_MODES = { "§aPlayer", "§bRPG HUD", "§7Hidden" };
    /**
     * Indexed by the squadRole ordinal. Lookups clamp the index to 0-4, so an ordinal outside that
     * range shows the nearest end label instead of throwing.
     */
    private static final String[] ROLE_LABELS = { "§aAuto", "§eGuard", "§bMiner", "§6Builder", "§2Forest" };
    /**
     * Indexed by combatStyle. The combat button cycles modulo this array's length (5), not modulo
     * the enum's size.
     */
    private static final String[] COMBAT_LABELS = {
            "§dPro Hybrid (Bow+Crit)", "§cMelee Berserker", "§bBow Sniper (Kite)",
            "§eShield Tank (Guard)", "§aPeaceful / Passive"
    };
    /**
     * Indexed by mobFilterMode. In rebuildFilteredMobs, 1 drops modded entries, 2 drops non-modded
     * entries, and 0 keeps both.
     */
    private static final String[] MOB_FILTERS = { "All", "Vanilla", "Modded" };

    /**
     * Panel size in GUI pixels. init centres the panel from these values, and every widget
     * position is an offset from the resulting leftPos/topPos.
     */
    private static final int PANEL_W = 396;
    private static final int PANEL_H = 248;
    /**
     * Eight visible slots laid out as 4 rows × 2 columns. The "- 3" in every maxRow formula relies
     * on exactly four visible rows of two.
     */
    private static final int MOB_SLOTS = 8;

    // Remember last opened settings tab across GUI opens.
    // Tabs: 0=Skin/Mobs, 1=Action & AI, 2=Orders, 3=Voice/AI (Cloud).
    private static int lastSelectedTab = 0;
    /**
     * Static, so it is shared by every instance. The one-argument constructor reopens on this tab;
     * standalone mode never writes it.
     */
    public static int getLastSelectedTab() { return lastSelectedTab; }

    private final Screen parentScreen;
    private final LanrerexEntity bot;
    /**
     * True exactly when the constructor got a null bot. Every handler that touches the entity
     * checks this flag or bot itself before doing so.
     */
    private final boolean standaloneAiMode;
    /**
     * Fixed at construction. A game-mode change while the screen is open takes effect only after
     * the screen is reopened.
     */
    private final boolean survivalLocked;
    // Snapshot of the voice/AI config taken on open so Cancel can restore it.
    private ClientAiVoiceConfig.Snapshot voiceConfigSnapshot;

    // Snapshot of the bot's appearance, restored on cancel
    private String snapName, snapSkinTarget;
    /**
     * The snap* fields hold either values read by captureSnapshotFromBot or the constructor's
     * defaults. onClose writes them back onto the entity when changes are not kept.
     */
    private int snapSkinPreset, snapArmMode, snapNameTagMode;
    private byte snapSkinParts;
    private String snapMobMorphId;
    private float snapCustomScale;
    private boolean snapMatchHitbox;

    /**
     * Range 0-3 (0 Skin/Mobs, 1 AI, 2 Orders, 3 Voice). It is forced to 3 in standalone mode.
     */
    private int activeTab = 0;
    private String currentNameValue;

    // Shared live state — Tab 0 appearance
    private String currentSkinUser;
    /**
     * 0 uses the owner's skin, 1 a typed username, 2 a preset. computeSkinTargetString maps these
     * to "OWNER", the trimmed username, or "" respectively.
     */
    private int skinSourceMode;
    private int skinPreset;
    private int armMode;
    /**
     * Bitmask of visible skin layers, toggled by XOR. The bit for each layer is given by the
     * paired layerFlags/layerNames arrays in init and refreshAllLabels.
     */
    private byte skinParts;
    private String mobMorphId;
    /**
     * Kept in the range 0.4-2.5 in steps of 0.1 by the panel -/+ buttons. It is forced to 1.0 in
     * survival.
     */
    private float customScale;
    private boolean matchMobHitbox;

    // Shared live state — Tab 1 action & AI
    private float moveSpeedMult, followDist;
    /**
     * aiFlags is a bitmask. Bits 0-6 and 8-10 have buttons on tab 1, bits 7 and 8 have buttons on
     * tab 0, and bit 11 is the co-op switch. Two buttons, Morph Powers and Powers, both toggle bit
     * 8.
     */
    private int combatStyle, aiFlags, nameTagMode;
    private int traitIndex, squadRole, skillTier;
    private boolean brainEnabled;

    /**
     * onClose keeps the session's changes only when this is true and Cancel was not pressed. Apply
     * Live and non-closing orders set it back to false.
     */
    private boolean committed = false;

    /**
     * The complete morph list, which is empty in standalone mode. filteredMobs is the searched and
     * filtered view of it that the slot grid reads from.
     */
    private final List<ClientSetup.MobMorphInfo> allMobs;
    private final List<ClientSetup.MobMorphInfo> filteredMobs = new ArrayList<>();
    /**
     * First visible row. The grid shows filteredMobs entries mobScrollRow*2 through
     * mobScrollRow*2+7.
     */
    private int mobScrollRow = 0; // row index (2 columns per row)
    private int mobFilterMode = 0; // 0=All 1=Vanilla 2=Modded
    /**
     * Multiplies the portrait scale in computeOptimalPreviewScale only. It is never sent to the
     * server and is kept between 0.45 and 2.0.
     */
    private float previewZoom = 1.0F; // UI-only preview magnifier
    private String searchQuery = "";
    /**
     * Top-left corner of the panel, recomputed on every init. All widget bounds and all drawing
     * use these as their origin.
     */
    private int leftPos, topPos;

    // Tab buttons
    private Button tabSkinMobBtn, tabAiMoveBtn, tabOrdersBtn, tabVoiceBtn, headerBagBtn;
    private Button scaleDownBtn, scaleUpBtn, scaleResetBtn;

    // Tab 0 widgets
    private final List<AbstractWidget> tab0Widgets = new ArrayList<>();
    private EditBox nameBox;
    private Button nameTagBtn, skinSourceBtn;
    private EditBox skinUserBox;
    private Button presetBtn, ownerSkinStatusBtn, armModeBtn;
    /**
     * One button per skin layer, in the same order as the layerFlags arrays in init and
     * refreshAllLabels.
     */
    private final Button[] skinLayerBtns = new Button[7];
    private EditBox mobSearchBox;
    private Button playerFormBtn, mobFilterBtn;
    private final Button[] mobSlotBtns = new Button[MOB_SLOTS];
    private Button mobScrollUpBtn, mobScrollDownBtn;
    private Button mobHitboxBtn, mobSoundsBtn, mobPowersBtn;

    // Tab 1 widgets
    private final List<AbstractWidget> tab1Widgets = new ArrayList<>();
    private Button brainBtn, roleBtn, traitBtn, combatStyleBtn, skillTierBtn;
    private Button speedDownBtn, speedUpBtn, followDownBtn, followUpBtn;
    private Button flagParkourBtn, flagBreakBtn, flagPlaceBtn, flagDoorsBtn;
    private Button flagMlgBtn, flagCraftBtn, flagTorchBtn;
    private Button flagMorphPowersBtn, flagMountSyncBtn, flagShowPathBtn, flagCoopBtn;
    private Button resetAiBtn;

    // Tab 2 widgets
    private final List<AbstractWidget> tab2Widgets = new ArrayList<>();
    private Button tab2OpenInvBtn;

    // Tab 3 widgets — Cloud Voice & AI (Gemini / OpenAI / Custom)
    private final List<AbstractWidget> tab3Widgets = new ArrayList<>();
    private Button aiEnableBtn, providerBtn, ttsModeBtn, pasteKeyBtn, toggleShowKeyBtn, chatModelBtn, voicePresetBtn, personaBtn, ttsOverrideBtn, chatTriggerBtn, visionModeBtn, reactiveEventsBtn, volDownBtn, volUpBtn, quickTalkBtn, testConnBtn, lookVisionBtn, testJoyBtn, testAngryBtn, stopVoiceBtn;
    private EditBox apiKeyBox, customEndpointBox, customModelBox, customTtsEndpointBox, customTtsModelBox, quickPromptBox;
    private boolean showApiKeyPlain = false;
    /**
     * Set only by Cancel. It makes onClose roll back even when an earlier action such as Bag had
     * set committed to true.
     */
    private boolean cancelClicked = false;

    /**
     * Reports false when there is no client instance or no local player, for example on the title
     * screen. Creative and spectator players also count as not survival.
     */
    private static boolean isClientPlayerSurvival() {
        Minecraft mc = Minecraft.getInstance();
        return mc != null && mc.player != null
                && !mc.player.isCreative() && !mc.player.isSpectator();
    }

    /**
     * Reopens on the tab last used in any companion screen, and with no parent screen, so closing
     * returns straight to the game.
     */
    public LanrerexCustomizationScreen(LanrerexEntity bot) {
        this(null, bot, lastSelectedTab);
    }

    public LanrerexCustomizationScreen(LanrerexEntity bot, int initialTab) {
        this(null, bot, initialTab);
    }

    /** A null bot opens the standalone "AI & Cloud Voice" screen with only the voice tab. */
    public LanrerexCustomizationScreen(Screen parentScreen, LanrerexEntity bot, int initialTab) {
        super(Component.translatable(bot == null
                ? "gui.lanrerex.ai_standalone.title"
                : "gui.lanrerex.customize.title"));
        this.parentScreen = parentScreen;
        this.bot = bot;
        this.standaloneAiMode = bot == null;
        // Treat as Survival 1:1 if bot is in survival logic OR if the local player is playing Survival
        this.survivalLocked = (bot != null) ? (bot.isSurvivalPlayerMode() || isClientPlayerSurvival()) : isClientPlayerSurvival();
        // Taken before any widget exists, so it captures the config exactly as it was on open.
        // onClose restores it unless changes are kept, and Apply Live replaces it.
        this.voiceConfigSnapshot = ClientAiVoiceConfig.get().snapshot();
        // An out-of-range request is clamped: for example, 7 opens tab 3 and -1 opens tab 0.
        // Standalone mode ignores the request and does not touch the remembered tab.
        this.activeTab = standaloneAiMode ? 3 : Mth.clamp(initialTab, 0, 3);
        if (!standaloneAiMode) lastSelectedTab = activeTab;
        this.allMobs = standaloneAiMode ? List.of() : ClientSetup.getAvailableMobMorphs();

        if (this.bot != null) {
            // Live values are copied from the fresh snapshot, so that a rollback in onClose
            // returns the entity to exactly what this code read on open.
            captureSnapshotFromBot();

            this.currentNameValue = snapName;
            // Decodes the stored skin target. "OWNER" (in any letter case) selects the owner's
            // skin, any other non-empty string is a username, and an empty string means a preset.
            if ("OWNER".equalsIgnoreCase(snapSkinTarget)) {
                this.skinSourceMode = 0;
                this.currentSkinUser = "";
            } else if (!snapSkinTarget.isEmpty()) {
                this.skinSourceMode = 1;
                this.currentSkinUser = snapSkinTarget;
            } else {
                this.skinSourceMode = 2;
                this.currentSkinUser = "";
            }

            this.skinPreset = snapSkinPreset;
            this.armMode = snapArmMode;
            this.skinParts = snapSkinParts;
            // In survival the live morph, scale, hitbox and speed start at player defaults while
            // the snapshot keeps the originals. syncPreviewState and onClose both skip these
            // fields in survival, so the entity keeps them locally while sendConfigPacket sends
            // the defaults.
            this.mobMorphId = survivalLocked ? "" : snapMobMorphId;
            this.customScale = survivalLocked ? 1.0F : snapCustomScale;
            this.matchMobHitbox = !survivalLocked && snapMatchHitbox;
            this.moveSpeedMult = survivalLocked ? 1.0F : bot.getRawMoveSpeedMultiplier();
            this.followDist = bot.getFollowDistance();
            this.combatStyle = bot.getCombatStyle().ordinal();
            this.aiFlags = bot.getAiFlags();
            this.nameTagMode = snapNameTagMode;
            this.traitIndex = bot.getTrait().ordinal();
            this.squadRole = bot.getSquadRole().ordinal();
            this.brainEnabled = bot.isBrainEnabled();
            this.skillTier = bot.getSkillTierSetting().ordinal();
        } else {
            // Standalone defaults. Nothing reads them for an entity, but they keep every field
            // non-null so the shared code that builds labels can run.
            snapName = "Lanrerex";
            snapSkinTarget = "OWNER";
            snapSkinPreset = 0;
            snapArmMode = 0;
            snapSkinParts = (byte) 127;
            snapMobMorphId = "";
            snapCustomScale = 1.0F;
            snapMatchHitbox = false;
            snapNameTagMode = 0;

            this.currentNameValue = "Lanrerex";
            this.skinSourceMode = 0;
            this.currentSkinUser = "";
            this.skinPreset = 0;
            this.armMode = 0;
            this.skinParts = (byte) 127;
            this.mobMorphId = "";
            this.customScale = 1.0F;
            this.matchMobHitbox = false;
            this.moveSpeedMult = 1.0F;
            this.followDist = 3.5F;
            this.combatStyle = 0;
            this.aiFlags = 2047; // Flag bits 0-10 on by default
            this.nameTagMode = 0;
            this.traitIndex = 0;
            this.squadRole = 0;
            this.brainEnabled = true;
            this.skillTier = SkillTier.DEFAULT.ordinal();
        }
    }

    /**
     * Re-run after Apply Live, Bag and orders so a later Cancel only rolls back edits made after
     * that point. A missing custom name is recorded as "Lanrerex".
     */
    private void captureSnapshotFromBot() {
        // captureSnapshotFromBot can be reached from handlers that exist in standalone mode, so a
        // null bot leaves the snapshot untouched.
        if (bot == null) return;
        snapName = bot.getCustomName() != null ? bot.getCustomName().getString() : "Lanrerex";
        snapSkinTarget = bot.getSkinTarget();
        snapSkinPreset = bot.getSkinPreset();
        snapArmMode = bot.getArmModelMode();
        snapSkinParts = bot.getSkinPartsMask();
        snapMobMorphId = bot.getRawMobMorphId();
        snapCustomScale = bot.getRawCustomScale();
        snapMatchHitbox = bot.isRawMatchMobHitbox();
        snapNameTagMode = bot.getRawNameTagMode();
    }

    @Override
    protected void init() {
        // init can run again, for example after a window resize, so the per-tab lists are emptied
        // first. Otherwise they would keep widgets from the previous layout and switchTab would
        // toggle the wrong objects.
        tab0Widgets.clear();
        tab1Widgets.clear();
        tab2Widgets.clear();
        tab3Widgets.clear();
        // Example: a width of 500 gives leftPos (500-396)/2 = 52. A height of 240 gives
        // (240-248)/2 = -4, which is raised to 4 so the header stays on screen.
        leftPos = (this.width - PANEL_W) / 2;
        topPos = Math.max(4, (this.height - PANEL_H) / 2);

        // Header tabs (shifted right to make room for preview)
        int tabY = topPos + 3, tabH = 17, tabX0 = leftPos + 108;
        // The squad switcher appears only when the client lists at least two companions. That
        // implies a bot exists, which the switcher code needs for bot.getId().
        List<LanrerexEntity> squadMates = standaloneAiMode ? List.of() : ClientGuiHooks.listSquadCompanionsClient();
        boolean multiSquad = !standaloneAiMode && squadMates.size() >= 2;
        // Bag button opens the companion inventory; it is disabled in survival (locked + tooltip).
        String bagBtnText = survivalLocked ? "\u00A78\u25A3 Inv" : "\u00A7e\u25A3 Bag";
        // With a squad, the tab buttons are narrower so the 22-pixel switcher fits at the right
        // end of the header row.
        if (multiSquad) {
            tabSkinMobBtn = addRenderableWidget(Button.builder(Component.empty(), b -> switchTab(0)).bounds(tabX0, tabY, 58, tabH).build());
            tabAiMoveBtn = addRenderableWidget(Button.builder(Component.empty(), b -> switchTab(1)).bounds(tabX0 + 60, tabY, 50, tabH).build());
            tabOrdersBtn = addRenderableWidget(Button.builder(Component.empty(), b -> switchTab(2)).bounds(tabX0 + 112, tabY, 50, tabH).build());
            tabVoiceBtn = addRenderableWidget(Button.builder(Component.empty(), b -> switchTab(3)).bounds(tabX0 + 164, tabY, 50, tabH).build());
            headerBagBtn = addRenderableWidget(Button.builder(Component.literal(bagBtnText), b -> {
                if (!survivalLocked && !standaloneAiMode) { commitAiVoiceConfig(); sendConfigPacket("OPEN_INVENTORY"); committed = true; }
            }).bounds(tabX0 + 216, tabY, 40, tabH).build());
            // Squad switcher: saves and reopens the screen for the next companion
            int myIdx = 0;
            // Locates this companion in the squad list by entity id. If it is not found, myIdx
            // stays 0 and the switcher targets the second entry.
            for (int i = 0; i < squadMates.size(); i++) if (squadMates.get(i).getId() == bot.getId()) { myIdx = i; break; }
            // The index wraps around: with three mates and this one at index 2, the next is
            // (2+1)%3 = 0.
            LanrerexEntity nextBot = squadMates.get((myIdx + 1) % squadMates.size());
            // Before opening the next companion it saves the voice config and sends this
            // companion's values. Setting committed makes the outgoing screen's onClose keep them
            // rather than roll back.
            Button nextBotBtn = addRenderableWidget(Button.builder(Component.literal("\u00A7d\u21C4"), b -> {
                commitAiVoiceConfig();
                sendConfigPacket("");
                committed = true;
                // The new screen opens on the current tab and has no parent, so closing it returns
                // to the game, not to this screen.
                Minecraft.getInstance().setScreen(new LanrerexCustomizationScreen(nextBot, activeTab));
            }).bounds(tabX0 + 258, tabY, 22, tabH).build());
            nextBotBtn.setTooltip(Tooltip.create(Component.literal(
                    "\u00A7dSwitch Squad Companion (" + (myIdx + 1) + "/" + squadMates.size() + ")\n"
                            + "\u00A77Next: \u00A7f" + nextBot.getName().getString() + " \u00A78[" + nextBot.getSquadRole().name() + "]")));
        } else {
            tabSkinMobBtn = addRenderableWidget(Button.builder(Component.empty(), b -> switchTab(0)).bounds(tabX0, tabY, 64, tabH).build());
            tabAiMoveBtn = addRenderableWidget(Button.builder(Component.empty(), b -> switchTab(1)).bounds(tabX0 + 66, tabY, 56, tabH).build());
            tabOrdersBtn = addRenderableWidget(Button.builder(Component.empty(), b -> switchTab(2)).bounds(tabX0 + 124, tabY, 54, tabH).build());
            tabVoiceBtn = addRenderableWidget(Button.builder(Component.empty(), b -> switchTab(3)).bounds(tabX0 + 180, tabY, 54, tabH).build());
            headerBagBtn = addRenderableWidget(Button.builder(Component.literal(bagBtnText), b -> {
                if (!survivalLocked && !standaloneAiMode) { commitAiVoiceConfig(); sendConfigPacket("OPEN_INVENTORY"); committed = true; }
            }).bounds(tabX0 + 236, tabY, 44, tabH).build());
        }
        // Greys out Bag in survival. Its click handler also checks survivalLocked, so a click
        // would do nothing even if the button were active.
        if (survivalLocked) {
            headerBagBtn.active = false;
            headerBagBtn.setTooltip(Tooltip.create(Component.translatable("message.lanrerex.survival_inv_locked")));
        }

        // Panel-level scale buttons
        scaleDownBtn = addRenderableWidget(Button.builder(Component.literal("-"), b -> {
            // Rounds to one decimal after stepping: 1.0 becomes round(9.0)/10 = 0.9. At 0.4 the
            // result 0.3 is clamped back to 0.4; the upper limit is 2.5.
            customScale = Mth.clamp(Math.round((customScale - 0.1f) * 10f) / 10f, 0.4f, 2.5f);
            syncPreviewState();
        }).bounds(leftPos + 8, topPos + 163, 16, 16).build());
        scaleUpBtn = addRenderableWidget(Button.builder(Component.literal("+"), b -> {
            customScale = Mth.clamp(Math.round((customScale + 0.1f) * 10f) / 10f, 0.4f, 2.5f);
            syncPreviewState();
        }).bounds(leftPos + 66, topPos + 163, 16, 16).build());
        // Besides the entity scale, this also resets the UI-only preview zoom, so the portrait
        // returns to its default framing.
        scaleResetBtn = addRenderableWidget(Button.builder(Component.literal("1x"), b -> {
            customScale = 1.0F;
            previewZoom = 1.0F;
            syncPreviewState();
        }).bounds(leftPos + 84, topPos + 163, 18, 16).build());

        int lx = leftPos + 108; // right panel content X (280 px wide)

        // Tab 0: Name + tag mode
        nameBox = new EditBox(font, lx, topPos + 26, 136, 16, Component.literal("Name"));
        nameBox.setMaxLength(24);
        // Restores the typed name from the live field, so a re-init after a resize keeps what was
        // entered.
        nameBox.setValue(currentNameValue);
        // Blank input leaves the entity's current name in place. A blank name is sent to the
        // server as "Lanrerex" by sendConfigPacket.
        nameBox.setResponder(val -> { currentNameValue = val; if (bot != null && !val.trim().isEmpty()) bot.setCustomName(Component.literal(val.trim())); });
        addTabWidget(0, nameBox);
        // Cycles 0 → 1 → 2 → 0, then pushes the new mode to the preview and relabels.
        nameTagBtn = addTabWidget(0, Button.builder(Component.empty(), b -> { nameTagMode = (nameTagMode + 1) % TAG_MODES.length; syncPreviewState(); refreshAllLabels(); }).bounds(lx + 140, topPos + 25, 140, 18).build());

        // Tab 0: Skin source row
        skinSourceBtn = addTabWidget(0, Button.builder(Component.empty(), b -> { skinSourceMode = (skinSourceMode + 1) % 3; mobMorphId = ""; syncPreviewState(); refreshAllLabels(); }).bounds(lx, topPos + 46, 96, 17).build());
        skinUserBox = new EditBox(font, lx + 99, topPos + 46, 96, 16, Component.literal("Skin Username"));
        skinUserBox.setMaxLength(16); skinUserBox.setValue(currentSkinUser); skinUserBox.setHint(Component.literal("Player Name..."));
        // Typing only affects the preview while the Username source is selected. In the other
        // modes the text is kept in the live field but not applied.
        skinUserBox.setResponder(val -> { currentSkinUser = val; if (skinSourceMode == 1) { mobMorphId = ""; syncPreviewState(); refreshAllLabels(); } });
        addTabWidget(0, skinUserBox);
        // The preset button, the username box and the owner-skin button share the same bounds;
        // refreshAllLabels leaves only the one for the current skin source visible.
        presetBtn = addTabWidget(0, Button.builder(Component.empty(), b -> { skinPreset = (skinPreset + 1) % PRESET_NAMES.length; mobMorphId = ""; syncPreviewState(); refreshAllLabels(); }).bounds(lx + 99, topPos + 46, 96, 17).build());
        ownerSkinStatusBtn = addTabWidget(0, Button.builder(Component.literal("\u00A7aYour Exact Skin"), b -> { mobMorphId = ""; syncPreviewState(); refreshAllLabels(); }).bounds(lx + 99, topPos + 46, 96, 17).build());
        armModeBtn = addTabWidget(0, Button.builder(Component.empty(), b -> { armMode = (armMode + 1) % ARM_MODES.length; mobMorphId = ""; syncPreviewState(); refreshAllLabels(); }).bounds(lx + 198, topPos + 46, 82, 17).build());

        // Tab 0: 7 skin layer toggles
        byte[] layerFlags = {64, 2, 4, 8, 16, 32, 1};
        for (int i = 0; i < 7; i++) {
            final byte flag = layerFlags[i];
            // XOR toggles one layer bit: for example, 127 ^ 64 = 63 hides the hat, and a second
            // click restores 127.
            skinLayerBtns[i] = addTabWidget(0, Button.builder(Component.empty(), b -> { skinParts ^= flag; syncPreviewState(); refreshAllLabels(); }).bounds(lx + i * 40, topPos + 66, 38, 16).build());
        }

        // Tab 0: Mob search
        mobSearchBox = new EditBox(font, lx, topPos + 96, 148, 16, Component.literal("Search Mobs"));
        mobSearchBox.setMaxLength(32);
        mobSearchBox.setValue(searchQuery);
        mobSearchBox.setHint(Component.literal("Search vanilla/modded..."));
        // Every keystroke refilters the list and jumps back to the first row, so the grid cannot
        // be left pointing past a shorter result list.
        mobSearchBox.setResponder(q -> { searchQuery = q; mobScrollRow = 0; rebuildFilteredMobs(); refreshAllLabels(); });
        addTabWidget(0, mobSearchBox);
        playerFormBtn = addTabWidget(0, Button.builder(Component.empty(), b -> { mobMorphId = ""; syncPreviewState(); refreshAllLabels(); }).bounds(lx + 151, topPos + 95, 70, 17).build());
        // Cycles All → Vanilla → Modded and resets the scroll, like the search box does.
        mobFilterBtn = addTabWidget(0, Button.builder(Component.empty(), b -> { mobFilterMode = (mobFilterMode + 1) % MOB_FILTERS.length; mobScrollRow = 0; rebuildFilteredMobs(); refreshAllLabels(); }).bounds(lx + 223, topPos + 95, 57, 17).build());

        // Tab 0: Mob slot grid (4 rows × 2 columns = 8 visible mobs)
        int slotH = 18;
        for (int i = 0; i < MOB_SLOTS; i++) {
            final int slotIdx = i;
            int col = i % 2, row = i / 2;
            // Maps the clicked slot to a list entry. For example, at row 3 slot 5 is entry 3*2+5 =
            // 11. Clicking an empty slot beyond the list does nothing.
            mobSlotBtns[i] = addTabWidget(0, Button.builder(Component.empty(), b -> {
                int dataIdx = mobScrollRow * 2 + slotIdx;
                if (dataIdx >= 0 && dataIdx < filteredMobs.size()) {
                    mobMorphId = filteredMobs.get(dataIdx).id();
                    syncPreviewState(); refreshAllLabels();
                }
            }).bounds(lx + col * 130, topPos + 115 + row * (slotH + 2), 128, slotH).build());
        }
        // Moves up one row, stopping at row 0.
        mobScrollUpBtn = addTabWidget(0, Button.builder(Component.literal("\u25B2"), b -> { if (mobScrollRow > 0) { mobScrollRow--; refreshAllLabels(); } }).bounds(lx + 261, topPos + 115, 19, 38).build());
        // The last scroll row shows the final entries. With 20 mobs, maxRow = 19/2 - 3 = 6, and
        // row 6 shows entries 12-19. An empty list gives (-1)/2 = 0 in Java, so maxRow is 0.
        mobScrollDownBtn = addTabWidget(0, Button.builder(Component.literal("\u25BC"), b -> { int maxRow = Math.max(0, (filteredMobs.size() - 1) / 2 - 3); if (mobScrollRow < maxRow) { mobScrollRow++; refreshAllLabels(); } }).bounds(lx + 261, topPos + 155, 19, 38).build());
        mobHitboxBtn = addTabWidget(0, Button.builder(Component.empty(), b -> { matchMobHitbox = !matchMobHitbox; syncPreviewState(); refreshAllLabels(); }).bounds(lx, topPos + 197, 91, 17).build());
        // Bit 7 (value 128) and bit 8 (value 256) live in the same aiFlags as tab 1. Bit 8 is also
        // the Morph Powers flag button, so both buttons show and change one shared bit.
        mobSoundsBtn = addTabWidget(0, Button.builder(Component.empty(), b -> { aiFlags ^= 1 << 7; refreshAllLabels(); }).bounds(lx + 94, topPos + 197, 91, 17).build());
        mobPowersBtn = addTabWidget(0, Button.builder(Component.empty(), b -> { aiFlags ^= 1 << 8; refreshAllLabels(); }).bounds(lx + 188, topPos + 197, 92, 17).build());

        // Tab 1: Brain, Role, Trait, Combat, Tier
        brainBtn = addTabWidget(1, Button.builder(Component.empty(), b -> { brainEnabled = !brainEnabled; refreshAllLabels(); }).bounds(lx, topPos + 26, 91, 17).tooltip(Tooltip.create(Component.literal("130 IQ Bayesian Brain: autonomous survival reflexes, self-healing, fire rescue & smart idle choices."))).build());
        roleBtn = addTabWidget(1, Button.builder(Component.empty(), b -> { squadRole = (squadRole + 1) % ROLE_LABELS.length; refreshAllLabels(); }).bounds(lx + 94, topPos + 26, 92, 17).tooltip(Tooltip.create(Component.literal("Colony Squad Role: specialization when working in a 4-Bot Colony around a shared Base Chest."))).build());
        // Cycles through all declared traits; the index is used directly as an ordinal when
        // labelling.
        traitBtn = addTabWidget(1, Button.builder(Component.empty(), b -> { traitIndex = (traitIndex + 1) % LanrerexEntity.Trait.values().length; refreshAllLabels(); }).bounds(lx + 189, topPos + 26, 91, 17).tooltip(Tooltip.create(Component.literal("Personality Trait: shapes mood reactions, loyalty growth, and autonomous risk-taking."))).build());
        combatStyleBtn = addTabWidget(1, Button.builder(Component.empty(), b -> { combatStyle = (combatStyle + 1) % COMBAT_LABELS.length; refreshAllLabels(); }).bounds(lx, topPos + 46, 166, 17).tooltip(Tooltip.create(Component.literal("Combat Doctrine: switch between Pro Hybrid PvP, Melee Crits, Bow Sniper, Shield Tank, or Peaceful."))).build());
        // Cycles over every SkillTier value, wrapping back to ordinal 0.
        skillTierBtn = addTabWidget(1, Button.builder(Component.empty(), b -> { skillTier = (skillTier + 1) % SkillTier.values().length; refreshAllLabels(); }).bounds(lx + 170, topPos + 46, 110, 17).build());
        // Speed & Follow: speed is locked at 1.0 in Survival
        speedDownBtn = addTabWidget(1, Button.builder(Component.literal("-"), b -> moveSpeedMult = Mth.clamp(Math.round((moveSpeedMult - 0.1f) * 10f) / 10f, 0.5f, 1.8f)).bounds(lx, topPos + 66, 20, 17).build());
        speedUpBtn = addTabWidget(1, Button.builder(Component.literal("+"), b -> moveSpeedMult = Mth.clamp(Math.round((moveSpeedMult + 0.1f) * 10f) / 10f, 0.5f, 1.8f)).bounds(lx + 118, topPos + 66, 20, 17).build());
        // Steps by 0.5 within 1.5-12: rounding to halves turns 3.5 into round(8.0)/2 = 4.0, and
        // clicking at 12.0 stays at 12.0.
        followDownBtn = addTabWidget(1, Button.builder(Component.literal("-"), b -> followDist = Mth.clamp(Math.round((followDist - 0.5f) * 2f) / 2f, 1.5f, 12.0f)).bounds(lx + 142, topPos + 66, 20, 17).build());
        followUpBtn = addTabWidget(1, Button.builder(Component.literal("+"), b -> followDist = Mth.clamp(Math.round((followDist + 0.5f) * 2f) / 2f, 1.5f, 12.0f)).bounds(lx + 260, topPos + 66, 20, 17).build());

        // AI Action Flags — grid layout (Morph Powers locked at bit 256 in survival)
        flagParkourBtn = addAiFlagBtn("Parkour (1-3m)", 1, lx, topPos + 99, "Enables 1-3 block sprint-parkour jumps with air steering inside 24,000-node 3D A*.");
        flagBreakBtn = addAiFlagBtn("Dig / Tunnel", 2, lx + 142, topPos + 99, "Allows smart staircase tunneling & clearing obstructing blocks with tool selection.");
        flagPlaceBtn = addAiFlagBtn("Bridge / Pillar", 4, lx, topPos + 118, "Allows speed-bridging over chasms and vertical cliff pillaring using bag blocks.");
        flagDoorsBtn = addAiFlagBtn("Open Doors", 8, lx + 142, topPos + 118, "Automatically opens & passes through Vanilla and Modded doors & fence gates.");
        flagMlgBtn = addAiFlagBtn("Water-MLG", 16, lx, topPos + 137, "20-TPS fall clutch with Water Bucket (plus instant scoop-back) or Slime/Hay in Nether.");
        flagCraftBtn = addAiFlagBtn("Auto-Craft", 32, lx + 142, topPos + 137, "Autonomous Field Workshop: crafts shields, tools, weapons, armor & golden apples.");
        flagTorchBtn = addAiFlagBtn("Auto-Torches", 64, lx, topPos + 156, "Places cave torches automatically in dark areas & mineshafts.");
        flagMorphPowersBtn = addAiFlagBtn("Morph Powers", 256, lx + 142, topPos + 156, "Unlocks real species superpowers when morphed (Sonic Boom, Flight, Fire Immunity, Teleport).");
        flagMountSyncBtn = addAiFlagBtn("Mount/Elytra", 1024, lx, topPos + 175, "Co-op horseback/boat riding sync and 3D Elytra Wingman gliding with firework boost.");
        flagShowPathBtn = addAiFlagBtn("3D Path Laser", 512, lx + 142, topPos + 175, "Draws real-time color-coded 3D ApexPath trajectories in the world.");
        // 🤝 Co-op — companion shared with friends in Multiplayer/LAN.
        flagCoopBtn = addTabWidget(1, Button.builder(Component.empty(), b -> { aiFlags ^= 1 << 11; refreshAllLabels(); })
                .bounds(lx, topPos + 196, 116, 17)
                .tooltip(Tooltip.create(Component.literal("Allow friends in Multiplayer / LAN to command, open Wireless Bag & be defended by this companion."))).build());
        // Reset AI & Path Defaults — restores speed, follow distance, combat, role, flags, brain and skill tier.
        resetAiBtn = addTabWidget(1, Button.builder(Component.literal("\u00A7eReset AI & Path Defaults"), b -> {
            // Reset leaves traitIndex, the skin fields and the morph fields untouched.
            moveSpeedMult = 1.0f; followDist = 3.5f; combatStyle = 0; squadRole = 0;
            aiFlags = 2047; brainEnabled = true; skillTier = SkillTier.DEFAULT.ordinal();
            refreshAllLabels();
        }).bounds(lx + 120, topPos + 196, 160, 17).build());

        // Tab 2: Orders hub
        tab2OpenInvBtn = addTabWidget(2, Button.builder(Component.literal(survivalLocked ? "\u00A78\u25A3 Locked (1:1)" : "\u00A7e\u25A3 Open Bag"), b -> { if (!survivalLocked && !standaloneAiMode) { commitAiVoiceConfig(); sendConfigPacket("OPEN_INVENTORY"); syncPreviewState(); captureSnapshotFromBot(); committed = true; } }).bounds(lx, topPos + 25, 90, 17).build());
        if (survivalLocked) { tab2OpenInvBtn.active = false; tab2OpenInvBtn.setTooltip(Tooltip.create(Component.translatable("message.lanrerex.survival_inv_locked"))); }
        // The last argument decides whether the screen closes after sending the order (see
        // addOrderBtn).
        addOrderBtn("Follow Me", "FOLLOW", lx + 95, topPos + 25, 90, true);
        addOrderBtn(survivalLocked ? "Bodyguard" : "130IQ Guard", "GUARD", lx + 190, topPos + 25, 90, true);
        addOrderBtn("Mine Diamond", "MINE_DIAMOND", lx, topPos + 44, 90, true);
        addOrderBtn("Mine Iron", "MINE_IRON", lx + 95, topPos + 44, 90, true);
        addOrderBtn("Mine Gold", "MINE_GOLD", lx + 190, topPos + 44, 90, true);
        addOrderBtn("Netherite", "MINE_DEBRIS", lx, topPos + 63, 90, true);
        addOrderBtn("Chop Wood", "CHOP", lx + 95, topPos + 63, 90, true);
        addOrderBtn("Farm Crops", "FARM", lx + 190, topPos + 63, 90, true);
        // 3D blueprint previews: save, close the screen and start a preview in front of the player.
        addTabWidget(2, Button.builder(Component.literal("\u00A7b\u25C9 3D House"), b -> {
            if (bot == null) return;
            sendConfigPacket("");
            committed = true;
            Minecraft mc = Minecraft.getInstance();
            // Places the preview 5 blocks ahead of the player in the facing direction. Without a
            // player it uses the companion's position offset by 3 on X and Z; the palace uses 7
            // and 4.
            BlockPos orig = mc.player != null ? mc.player.blockPosition().relative(mc.player.getDirection(), 5)
                    : bot.blockPosition().offset(3, 0, 3);
            // The id is read while the screen is still open, and is then passed to the preview
            // started after onClose.
            int botId = bot.getId();
            onClose();
            BlueprintPreviewManager.startPreview(botId, false, "WOOD_CABIN", orig);
        }).bounds(lx, topPos + 82, 90, 17).build());
        addTabWidget(2, Button.builder(Component.literal("\u00A7d\u25C9 3D Palace"), b -> {
            if (bot == null) return;
            sendConfigPacket("");
            committed = true;
            Minecraft mc = Minecraft.getInstance();
            BlockPos orig = mc.player != null ? mc.player.blockPosition().relative(mc.player.getDirection(), 7)
                    : bot.blockPosition().offset(4, 0, 4);
            int botId = bot.getId();
            onClose();
            BlueprintPreviewManager.startPreview(botId, false, "ARABIAN_PALACE", orig);
        }).bounds(lx + 95, topPos + 82, 90, 17).build());
        addOrderBtn("\u00A76\u2605 Beat MC", "BEATGAME", lx + 190, topPos + 82, 90, true);
        addOrderBtn("Store Chest", "STORE", lx, topPos + 101, 90, true);
        addOrderBtn("Deliver Loot", "GIVE", lx + 95, topPos + 101, 90, true);
        addOrderBtn("Gift Hand", "GIFT_HELD", lx + 190, topPos + 101, 90, false);
        addOrderBtn("Set Home", "SET_HOME", lx, topPos + 120, 90, false);
        addOrderBtn("Go Home", "GO_HOME", lx + 95, topPos + 120, 90, true);
        addOrderBtn(survivalLocked ? "Come Here" : "TP To Me", "TP_HERE", lx + 190, topPos + 120, 90, false);
        addOrderBtn(survivalLocked ? "\u00A76\u2691 Rally Team" : "\u00A76\u26A1 4-Bot Squad", "DEPLOY_SQUAD", lx, topPos + 139, 90, true);
        addOrderBtn("Squad Follow", "SQUAD_FOLLOW", lx + 95, topPos + 139, 90, false);
        addOrderBtn("Squad Guard", "SQUAD_GUARD", lx + 190, topPos + 139, 90, false);
        addOrderBtn("Equip Best", "EQUIP_BEST", lx, topPos + 158, 90, false);
        addOrderBtn("Eat & Heal", "EAT_NOW", lx + 95, topPos + 158, 90, false);
        addOrderBtn("\u00A7c\u2716 Stop Tasks", "STOP", lx + 190, topPos + 158, 90, false);
        addOrderBtn("\u00A7b\u2726 Scan 2000\u00D72000", "SCAN_2000", lx, topPos + 177, 90, false);
        addOrderBtn("\u00A7a\u27A4 Goto Look", "GOTO_LOOK", lx + 95, topPos + 177, 90, true);
        addOrderBtn(survivalLocked ? "\u00A7d\u2691 Team Come" : "\u00A7d\u26A1 Recall Squad", "SQUAD_RECALL", lx + 190, topPos + 177, 90, false);
        // Fishing / Cooking / Patrol / Loot recovery orders
        addOrderBtn("\u00A7b\uD83C\uDFA3 Fish", "FISH", lx, topPos + 196, 67, true);
        addOrderBtn("\u00A76\uD83C\uDF56 Cook", "COOK", lx + 71, topPos + 196, 67, true);
        addOrderBtn("\u00A7b\uD83D\uDEE1 Patrol", "PATROL", lx + 142, topPos + 196, 67, true);
        addOrderBtn("\u00A7e\u26B0 Recover", "RECOVER_LOOT", lx + 213, topPos + 196, 67, true);

        // Tab 3: Cloud Voice & AI (Gemini / OpenAI / Custom)
        ClientAiVoiceConfig voiceCfg = ClientAiVoiceConfig.get();
        aiEnableBtn = addTabWidget(3, Button.builder(Component.empty(), b -> { ClientAiVoiceConfig c = ClientAiVoiceConfig.get(); c.setAiEnabled(!c.isAiEnabled()); refreshAllLabels(); }).bounds(lx, topPos + 24, 64, 16).tooltip(Tooltip.create(Component.literal("\u00A7d\u2726 Conversational AI Brain & Cloud Voice\n\u00A77When enabled with your API key (or localhost Custom URL), talk naturally without / and hear Cloud Emotional TTS!"))).build());
        // Each click moves to the next provider in declaration order, wrapping to the first.
        providerBtn = addTabWidget(3, Button.builder(Component.empty(), b -> { ClientAiVoiceConfig c = ClientAiVoiceConfig.get(); ClientAiVoiceConfig.AiProvider[] vals = ClientAiVoiceConfig.AiProvider.values(); c.setProvider(vals[(c.getProvider().ordinal() + 1) % vals.length]); refreshAllLabels(); }).bounds(lx + 66, topPos + 24, 104, 16).tooltip(Tooltip.create(Component.literal("\u00A76\u2605 AI Provider Selector\n\u00A7a\u2022 \u2605 Gemini (Recommended): \u00A7fGemini 3.8 Flash + Gemini 3.8 Flash TTS\n\u00A7b\u2022 OpenAI: \u00A7fgpt-4o-mini + gpt-4o-mini-tts\n\u00A7e\u2022 Custom URL: \u00A7fOpenRouter, Groq, DeepSeek, Ollama, LM Studio"))).build());
        ttsModeBtn = addTabWidget(3, Button.builder(Component.empty(), b -> { ClientAiVoiceConfig c = ClientAiVoiceConfig.get(); ClientAiVoiceConfig.TtsMode[] modes = ClientAiVoiceConfig.TtsMode.values(); c.setTtsMode(modes[(c.getTtsMode().ordinal() + 1) % modes.length]); refreshAllLabels(); }).bounds(lx + 172, topPos + 24, 108, 16).build());
        apiKeyBox = new EditBox(font, lx, topPos + 42, 180, 16, Component.literal("AI API Key"));
        apiKeyBox.setMaxLength(256); apiKeyBox.setValue(voiceCfg.getApiKey()); apiKeyBox.setHint(Component.literal("Paste Gemini AIza... or sk-... Key"));
        // Formats only the visible slice of the key. It replaces each character with one bullet,
        // so the caret and selection stay aligned with the real text; Show/Hide flips
        // showApiKeyPlain.
        apiKeyBox.addFormatter((sub, firstIdx) -> Component.literal(showApiKeyPlain ? sub : "\u2022".repeat(sub.length())).getVisualOrderText());
        apiKeyBox.setResponder(val -> ClientAiVoiceConfig.get().setApiKey(val)); addTabWidget(3, apiKeyBox);
        // Uses the clipboard only when it holds non-blank text, and stores it trimmed in both the
        // box and the config.
        pasteKeyBtn = addTabWidget(3, Button.builder(Component.literal("\u00A7bPaste"), b -> { Minecraft mc = Minecraft.getInstance(); if (mc != null && mc.keyboardHandler != null) { String clip = mc.keyboardHandler.getClipboard(); if (clip != null && !clip.trim().isEmpty()) { String trimmed = clip.trim(); apiKeyBox.setValue(trimmed); ClientAiVoiceConfig c = ClientAiVoiceConfig.get(); c.setApiKey(trimmed); refreshAllLabels(); } } }).bounds(lx + 183, topPos + 42, 48, 16).tooltip(Tooltip.create(Component.literal("\u00A7bPaste API Key from Clipboard\n\u00A77Stored strictly on YOUR PC (config/lanrerex_ai_voice.json) \u2014 never shared over the network!"))).build());
        toggleShowKeyBtn = addTabWidget(3, Button.builder(Component.empty(), b -> { showApiKeyPlain = !showApiKeyPlain; refreshAllLabels(); }).bounds(lx + 233, topPos + 42, 47, 16).build());
        // Advances the model index only for the two built-in providers. For the custom provider
        // this button is hidden and the endpoint and model boxes take its place on the same row.
        chatModelBtn = addTabWidget(3, Button.builder(Component.empty(), b -> { ClientAiVoiceConfig c = ClientAiVoiceConfig.get(); if (c.getProvider() == ClientAiVoiceConfig.AiProvider.GEMINI) { c.setGeminiModelIndex((c.getGeminiModelIndex() + 1) % ClientAiVoiceConfig.GEMINI_MODELS.length); } else if (c.getProvider() == ClientAiVoiceConfig.AiProvider.OPENAI) { c.setOpenAiModelIndex((c.getOpenAiModelIndex() + 1) % ClientAiVoiceConfig.OPENAI_MODELS.length); } refreshAllLabels(); }).bounds(lx, topPos + 60, 280, 16).build());
        // The custom endpoint and model boxes share the model button's row; refreshAllLabels makes
        // them visible only for the custom provider.
        customEndpointBox = new EditBox(font, lx, topPos + 60, 162, 16, Component.literal("Custom URL"));
        customEndpointBox.setMaxLength(180); customEndpointBox.setValue(voiceCfg.getCustomEndpointUrl()); customEndpointBox.setHint(Component.literal("https://openrouter.ai/api/v1"));
        customEndpointBox.setResponder(val -> ClientAiVoiceConfig.get().setCustomEndpointUrl(val)); addTabWidget(3, customEndpointBox);
        customModelBox = new EditBox(font, lx + 165, topPos + 60, 115, 16, Component.literal("Model ID"));
        customModelBox.setMaxLength(96); customModelBox.setValue(voiceCfg.getCustomModelId()); customModelBox.setHint(Component.literal("model-id..."));
        customModelBox.setResponder(val -> ClientAiVoiceConfig.get().setCustomModelId(val)); addTabWidget(3, customModelBox);
        voicePresetBtn = addTabWidget(3, Button.builder(Component.empty(), b -> { ClientAiVoiceConfig c = ClientAiVoiceConfig.get(); c.setVoiceIndex((c.getVoiceIndex() + 1) % ClientAiVoiceConfig.VOICE_IDS.length); refreshAllLabels(); }).bounds(lx, topPos + 78, 92, 16).tooltip(Tooltip.create(Component.literal("\u00A7dExpressive Cloud Voice Persona\n\u00A77Choose between Puck (Lively), Kore (Warm), Charon (Deep), Fenrir (Bold), Aoede (Bright), or Zephyr (Calm)."))).build());
        personaBtn = addTabWidget(3, Button.builder(Component.empty(), b -> { ClientAiVoiceConfig c = ClientAiVoiceConfig.get(); ClientAiVoiceConfig.AiPersona[] personas = ClientAiVoiceConfig.AiPersona.values(); c.setPersona(personas[(c.getPersona().ordinal() + 1) % personas.length]); refreshAllLabels(); }).bounds(lx + 94, topPos + 78, 74, 16).tooltip(Tooltip.create(Component.literal("\u00A76\u2726 AI Personality Archetype\n\u00A77Switch between Friendly Bro, Tactical Guard, Witty Comedian, Wise Veteran, or Hype Speedrunner!"))).build());
        ttsOverrideBtn = addTabWidget(3, Button.builder(Component.empty(), b -> { ClientAiVoiceConfig c = ClientAiVoiceConfig.get(); ClientAiVoiceConfig.TtsProviderOverride[] vals = ClientAiVoiceConfig.TtsProviderOverride.values(); c.setTtsProviderOverride(vals[(c.getTtsProviderOverride().ordinal() + 1) % vals.length]); refreshAllLabels(); }).bounds(lx + 170, topPos + 78, 110, 16).tooltip(Tooltip.create(Component.literal("\u00A7dCloud TTS Provider Bridge\n\u00A77Use Auto (matches Chat AI), or bridge Custom Chat LLMs to Gemini 3.8 TTS, OpenAI TTS, or a dedicated Custom Cloud TTS URL!"))).build());
        // These TTS boxes sit on the y+96 row and show only when the effective TTS provider is
        // custom. In that case refreshAllLabels moves the chat/vision/react/volume row down to
        // y+114.
        customTtsEndpointBox = new EditBox(font, lx, topPos + 96, 162, 16, Component.literal("Custom TTS URL"));
        customTtsEndpointBox.setMaxLength(180); customTtsEndpointBox.setValue(voiceCfg.getCustomTtsEndpointUrl()); customTtsEndpointBox.setHint(Component.literal("Optional TTS URL (empty = Chat URL)"));
        customTtsEndpointBox.setResponder(val -> ClientAiVoiceConfig.get().setCustomTtsEndpointUrl(val)); addTabWidget(3, customTtsEndpointBox);
        customTtsModelBox = new EditBox(font, lx + 165, topPos + 96, 115, 16, Component.literal("TTS Model"));
        customTtsModelBox.setMaxLength(96); customTtsModelBox.setValue(voiceCfg.getCustomTtsModel()); customTtsModelBox.setHint(Component.literal("gpt-4o-mini-tts / tts-1"));
        customTtsModelBox.setResponder(val -> ClientAiVoiceConfig.get().setCustomTtsModel(val)); addTabWidget(3, customTtsModelBox);
        chatTriggerBtn = addTabWidget(3, Button.builder(Component.empty(), b -> { ClientAiVoiceConfig c = ClientAiVoiceConfig.get(); c.setListenAllChat(!c.isListenAllChat()); refreshAllLabels(); }).bounds(lx, topPos + 96, 74, 16).tooltip(Tooltip.create(Component.literal("\u00A7bDirect Chat Mode (No / Required!)\n\u00A7a\u2022 Direct (No /): \u00A7fTalk naturally in normal Chat [T] without typing / or any prefix!\n\u00A7b\u2022 @Name Only: \u00A77Replies when addressed ('bot ...', 'يا ...', or nearby '?')"))).build());
        visionModeBtn = addTabWidget(3, Button.builder(Component.empty(), b -> { ClientAiVoiceConfig c = ClientAiVoiceConfig.get(); ClientAiVoiceConfig.VisionMode[] vModes = ClientAiVoiceConfig.VisionMode.values(); c.setVisionMode(vModes[(c.getVisionMode().ordinal() + 1) % vModes.length]); refreshAllLabels(); }).bounds(lx + 76, topPos + 96, 68, 16).tooltip(Tooltip.create(Component.literal("\u00A7b\uD83D\uDC41 Multimodal Live AI Vision!\n\u00A7a\u2022 \uD83D\uDC41 Auto: \u00A7fCompanion sees your live Minecraft view whenever you say 'شوف', 'رايك', 'look', 'what is this', etc.!\n\u00A7b\u2022 \uD83D\uDC41 Always: \u00A77Attaches live screen vision on every chat turn\n\u00A78\u2022 \uD83D\uDC41 Off: \u00A77Text telemetry only"))).build());
        reactiveEventsBtn = addTabWidget(3, Button.builder(Component.empty(), b -> { ClientAiVoiceConfig c = ClientAiVoiceConfig.get(); c.setReactiveEvents(!c.isReactiveEvents()); refreshAllLabels(); }).bounds(lx + 146, topPos + 96, 62, 16).tooltip(Tooltip.create(Component.literal("\u00A7eSpontaneous Emotional Reactions\n\u00A77Companion speaks spontaneously with joy/relief when mining Diamonds, catching treasure, receiving gifts, or surviving with a Totem!"))).build());
        // Steps the volume by 0.1 and rounds to one decimal. No bounds are applied here, and no
        // refresh is needed because the percentage is drawn every frame.
        volDownBtn = addTabWidget(3, Button.builder(Component.literal("-"), b -> { ClientAiVoiceConfig c = ClientAiVoiceConfig.get(); c.setVoiceVolume(Math.round((c.getVoiceVolume() - 0.1F) * 10F) / 10F); }).bounds(lx + 210, topPos + 96, 16, 16).build());
        volUpBtn = addTabWidget(3, Button.builder(Component.literal("+"), b -> { ClientAiVoiceConfig c = ClientAiVoiceConfig.get(); c.setVoiceVolume(Math.round((c.getVoiceVolume() + 0.1F) * 10F) / 10F); }).bounds(lx + 264, topPos + 96, 16, 16).build());
        quickPromptBox = new EditBox(font, lx, topPos + 176, 212, 16, Component.literal("Quick Talk"));
        // The prompt box is added in standalone mode too, but made read-only further down because
        // there is no companion to talk to.
        quickPromptBox.setMaxLength(200); quickPromptBox.setHint(Component.literal(standaloneAiMode ? "Spawn a companion to chat..." : "Talk to companion (Arabic / English)..."));
        addTabWidget(3, quickPromptBox);
        quickTalkBtn = addTabWidget(3, Button.builder(Component.literal("\u00A7d\uD83D\uDD0A Talk"), b -> submitQuickVoicePrompt()).bounds(lx + 215, topPos + 176, 65, 16).build());
        // Copies the text boxes into the in-memory config without saving to disk, then runs the
        // diagnostic. With no companion it passes id -1 and a fixed name.
        testConnBtn = addTabWidget(3, Button.builder(Component.literal("\u00A7b\u26A1 Test"), b -> { syncAiVoiceFieldsToMemory(); String bName = bot != null ? bot.getName().getString() : "Lanrerex AI"; int botId = bot != null ? bot.getId() : -1; GeminiInteractiveVoiceEngine.runConnectionDiagnosticAsync(botId, bName); }).bounds(lx, topPos + 195, 54, 18).tooltip(Tooltip.create(Component.translatable("gui.lanrerex.test_connection"))).build());
        // Saves the config and the companion values, reads name, health and food while the screen
        // is open, closes it, and only then triggers the look.
        lookVisionBtn = addTabWidget(3, Button.builder(Component.literal("\u00A7b\uD83D\uDC41 Look"), b -> { if (bot == null) return; commitAiVoiceConfig(); sendConfigPacket(""); committed = true; String bName = nameBox != null && !nameBox.getValue().trim().isEmpty() ? nameBox.getValue().trim() : bot.getName().getString(); int botId = bot.getId(); boolean surv = bot.isSurvivalPlayerMode(); float hp = bot.getHealth(); float maxHp = bot.getMaxHealth(); int food = bot.getFood(); onClose(); GeminiInteractiveVoiceEngine.triggerLiveWorldVisionLook(botId, bName, surv, hp, maxHp, food); }).bounds(lx + 56, topPos + 195, 54, 18).tooltip(Tooltip.create(Component.literal("\u00A7b\uD83D\uDC41 Live AI Eyes!\n\u00A77Closes Studio, looks directly at what is in front of you in the 3D world, and reacts out loud with Cloud Emotional Voice!"))).build());
        // The demo uses the typed name when it is not blank. Laugh passes true and Fierce passes
        // false to the same demo call.
        testJoyBtn = addTabWidget(3, Button.builder(Component.literal("\u00A7a\uD83D\uDE04 Laugh"), b -> { syncAiVoiceFieldsToMemory(); String bName = bot != null ? (nameBox != null && !nameBox.getValue().trim().isEmpty() ? nameBox.getValue().trim() : bot.getName().getString()) : "Lanrerex"; int botId = bot != null ? bot.getId() : -1; GeminiInteractiveVoiceEngine.runEmotionVoiceDemo(botId, bName, true); }).bounds(lx + 112, topPos + 195, 58, 18).tooltip(Tooltip.create(Component.literal("\u00A7aTest Joyful + <laugh> Cloud Emotional AI TTS!\n\u00A77Streams expressive cloud audio in 3D stereo."))).build());
        testAngryBtn = addTabWidget(3, Button.builder(Component.literal("\u00A7c\uD83D\uDE20 Fierce"), b -> { syncAiVoiceFieldsToMemory(); String bName = bot != null ? (nameBox != null && !nameBox.getValue().trim().isEmpty() ? nameBox.getValue().trim() : bot.getName().getString()) : "Lanrerex"; int botId = bot != null ? bot.getId() : -1; GeminiInteractiveVoiceEngine.runEmotionVoiceDemo(botId, bName, false); }).bounds(lx + 172, topPos + 195, 56, 18).tooltip(Tooltip.create(Component.literal("\u00A7cTest Urgent / Protective Cloud Combat Emotion!"))).build());
        stopVoiceBtn = addTabWidget(3, Button.builder(Component.literal("\u00A7e\u23F9 Stop"), b -> ClientVoicePlayer.stopCurrentSpeech()).bounds(lx + 230, topPos + 195, 50, 18).build());

        // Without a companion, every control that needs an entity is greyed out with the same hint
        // tooltip. The voice tab itself stays usable.
        if (standaloneAiMode) {
            Tooltip needBotTip = Tooltip.create(Component.literal("\u00A7eSpawn a companion first (/lanrerex spawn or right-click with Commander Wand) to unlock 3D Studio, Orders & Live Vision."));
            for (AbstractWidget bw : new AbstractWidget[] { tabSkinMobBtn, tabAiMoveBtn, tabOrdersBtn, headerBagBtn, scaleDownBtn, scaleUpBtn, scaleResetBtn, lookVisionBtn, quickTalkBtn }) {
                if (bw != null) { bw.active = false; bw.setTooltip(needBotTip); }
            }
            quickPromptBox.setEditable(false);
        }

        // Survival disables the morph, scale, name-tag, speed and power controls listed here,
        // while their live values keep the player defaults set in the constructor.
        if (survivalLocked) {
            Tooltip survTip = Tooltip.create(Component.literal("\u00A7eLocked in Survival Mode (1:1 Real Player Parity)\n\u00A77Switch to Creative Mode to unlock Mob Morphs, Custom Scale, Speed Boosts & Superpowers."));
            for (AbstractWidget lw : new AbstractWidget[] { scaleDownBtn, scaleUpBtn, scaleResetBtn, nameTagBtn,
                    mobSearchBox, playerFormBtn, mobFilterBtn, mobScrollUpBtn, mobScrollDownBtn, mobHitboxBtn,
                    mobSoundsBtn, mobPowersBtn, speedDownBtn, speedUpBtn, flagMorphPowersBtn }) {
                if (lw != null) { lw.active = false; lw.setTooltip(survTip); }
            }
            // Inactive alone does not stop a focused box from taking text, so the search box is
            // also made read-only.
            mobSearchBox.setEditable(false);
            for (Button sb : mobSlotBtns) { if (sb != null) { sb.active = false; sb.setTooltip(survTip); } }
        }

        // Save / Apply / Cancel
        addRenderableWidget(Button.builder(Component.literal("\u00A7a\u2714 Save & Close"), b -> { commitAiVoiceConfig(); sendConfigPacket(""); committed = true; onClose(); }).bounds(leftPos + 8, topPos + 224, 134, 18).build());
        // Sends and saves without closing, then refreshes both snapshots. A later Cancel therefore
        // rolls back only edits made after this click.
        addRenderableWidget(Button.builder(Component.literal("\u00A7b\u2726 Apply Live"), b -> { commitAiVoiceConfig(); voiceConfigSnapshot = ClientAiVoiceConfig.get().snapshot(); sendConfigPacket(""); syncPreviewState(); captureSnapshotFromBot(); committed = false; }).bounds(leftPos + 146, topPos + 224, 120, 18).build());
        // Forces the rollback path in onClose regardless of any earlier commit.
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> { cancelClicked = true; committed = false; onClose(); }).bounds(leftPos + 270, topPos + 224, 118, 18).build());

        // Must run after every widget exists, because switchTab calls refreshAllLabels, which
        // reads the widgets of the active tab.
        rebuildFilteredMobs();
        switchTab(activeTab);
    }

    /**
     * Registers the widget with the screen and records it in its tab's list so switchTab can hide
     * it. It returns the same widget so callers can keep a field reference.
     */
    private <T extends AbstractWidget> T addTabWidget(int tab, T widget) {
        addRenderableWidget(widget);
        switch (tab) {
            case 0 -> tab0Widgets.add(widget);
            case 1 -> tab1Widgets.add(widget);
            case 2 -> tab2Widgets.add(widget);
            case 3 -> tab3Widgets.add(widget);
            // An unknown tab number leaves the widget registered but in no list, so it is never
            // hidden.
            default -> { }
        }
        return widget;
    }

    /**
     * Re-reads every text box into the config. Boxes that do not exist yet are skipped, so this is
     * harmless before init has run.
     */
    private void syncAiVoiceFieldsToMemory() {
        ClientAiVoiceConfig cfg = ClientAiVoiceConfig.get();
        if (apiKeyBox != null) cfg.setApiKey(apiKeyBox.getValue());
        if (customEndpointBox != null) cfg.setCustomEndpointUrl(customEndpointBox.getValue());
        if (customModelBox != null) cfg.setCustomModelId(customModelBox.getValue());
        if (customTtsEndpointBox != null) cfg.setCustomTtsEndpointUrl(customTtsEndpointBox.getValue());
        if (customTtsModelBox != null) cfg.setCustomTtsModel(customTtsModelBox.getValue());
    }

    /**
     * Always syncs the boxes before saving, so the file reflects what is on screen, including
     * pasted text.
     */
    private void commitAiVoiceConfig() {
        syncAiVoiceFieldsToMemory();
        ClientAiVoiceConfig.get().save();
    }

    /**
     * Does nothing without a companion or with a blank message. Otherwise it sends the trimmed
     * text with the companion's current health and food.
     */
    private void submitQuickVoicePrompt() {
        if (quickPromptBox == null || bot == null) return;
        String msg = quickPromptBox.getValue().trim();
        if (msg.isEmpty()) return;
        syncAiVoiceFieldsToMemory();
        String bName = nameBox != null && !nameBox.getValue().trim().isEmpty()
                ? nameBox.getValue().trim() : bot.getName().getString();
        GeminiInteractiveVoiceEngine.triggerDirectStudioPrompt(bot.getId(), bName,
                bot.isSurvivalPlayerMode(), bot.getHealth(), bot.getMaxHealth(), bot.getFood(), msg);
        // The box is cleared only after a message was actually sent.
        quickPromptBox.setValue("");
    }

    /**
     * Each flag button flips exactly one bit of aiFlags, and setFlagLabel later reads that same
     * bit.
     */
    private Button addAiFlagBtn(String label, int flagBit, int x, int y, String helpText) {
        return addTabWidget(1, Button.builder(Component.literal(label), b -> { aiFlags ^= flagBit; refreshAllLabels(); }).bounds(x, y, 138, 17).tooltip(Tooltip.create(Component.literal(helpText))).build());
    }

    /**
     * Every order sends the current values together with the order id, then re-captures the
     * snapshot so Cancel cannot undo what was just sent. Closing orders commit; non-closing ones
     * leave committed false.
     */
    private void addOrderBtn(String label, String actionId, int x, int y, int w, boolean closeOnClick) {
        addTabWidget(2, Button.builder(Component.literal(label), b -> {
            if (bot == null) return;
            sendConfigPacket(actionId);
            syncPreviewState();
            captureSnapshotFromBot();
            if (closeOnClick) { committed = true; onClose(); } else { committed = false; }
        }).bounds(x, y, w, 17).build());
    }

    /**
     * Standalone mode stays on tab 3 whatever tab is requested.
     */
    private void switchTab(int tab) {
        activeTab = standaloneAiMode ? 3 : Mth.clamp(tab, 0, 3);
        if (!standaloneAiMode) lastSelectedTab = activeTab;
        for (var w : tab0Widgets) w.visible = (activeTab == 0);
        for (var w : tab1Widgets) w.visible = (activeTab == 1);
        for (var w : tab2Widgets) w.visible = (activeTab == 2);
        for (var w : tab3Widgets) w.visible = (activeTab == 3);
        // Runs after the visibility loop because refreshAllLabels then hides the alternatives
        // within the active tab, such as the unused skin-source widget.
        refreshAllLabels();
    }

    /**
     * Rebuilds filteredMobs from allMobs under the current mode and search text, then clamps the
     * scroll row to the new size.
     */
    private void rebuildFilteredMobs() {
        filteredMobs.clear();
        // The match is a case-insensitive substring test against either the display name or the
        // id; a blank query matches every entry.
        String q = searchQuery == null ? "" : searchQuery.trim().toLowerCase(Locale.ROOT);
        for (ClientSetup.MobMorphInfo m : allMobs) {
            if (mobFilterMode == 1 && m.modded()) continue;
            if (mobFilterMode == 2 && !m.modded()) continue;
            if (!q.isEmpty()
                    && !m.displayName().toLowerCase(Locale.ROOT).contains(q)
                    && !m.id().toLowerCase(Locale.ROOT).contains(q)) continue;
            filteredMobs.add(m);
        }
        // Same maxRow formula as the scroll buttons. For example, shrinking the list from 20 to 6
        // entries forces a row of 6 down to 0.
        int maxRow = Math.max(0, (filteredMobs.size() - 1) / 2 - 3);
        mobScrollRow = Mth.clamp(mobScrollRow, 0, maxRow);
    }

    /**
     * Reads the box rather than currentSkinUser; the responder keeps the two equal.
     */
    private String computeSkinTargetString() {
        if (skinSourceMode == 0) return "OWNER";
        if (skinSourceMode == 1) return skinUserBox.getValue().trim();
        return "";
    }

    /**
     * Mirrors the live appearance onto the client entity so the portrait shows it. Name changes go
     * through the name box responder instead.
     */
    private void syncPreviewState() {
        if (bot == null) return;
        bot.setSkinTarget(computeSkinTargetString());
        bot.setSkinPreset(skinPreset);
        bot.setArmModelMode(armMode);
        bot.setSkinPartsMask(skinParts);
        // Survival leaves morph, scale, hitbox and tag mode alone on the entity, matching the
        // restore in onClose.
        if (!survivalLocked) {
            bot.setMobMorphId(mobMorphId);
            bot.setCustomScale(customScale);
            bot.setMatchMobHitbox(matchMobHitbox);
            bot.setNameTagMode(nameTagMode);
        }
    }

    /**
     * Called after every change. Only the active tab's labels are rebuilt, and switchTab calls
     * this again when the tab changes.
     */
    private void refreshAllLabels() {
        tabSkinMobBtn.setMessage(Component.literal((activeTab == 0 ? "\u00A76\u00A7l" : "\u00A77") + (survivalLocked ? "\u2726 Skin" : "\u2726 Skins")));
        tabAiMoveBtn.setMessage(Component.literal((activeTab == 1 ? "\u00A76\u00A7l" : "\u00A77") + "\u2699 AI"));
        tabOrdersBtn.setMessage(Component.literal((activeTab == 2 ? "\u00A76\u00A7l" : "\u00A77") + "\u2694 Orders"));
        if (tabVoiceBtn != null) {
            // The Voice tab text is green when AI chat is ready, grey when not, and highlighted
            // when it is the selected tab.
            boolean ready = ClientAiVoiceConfig.get().isReadyForAiChat();
            String voiceColor = activeTab == 3 ? "\u00A7d\u00A7l" : (ready ? "\u00A7a" : "\u00A77");
            tabVoiceBtn.setMessage(Component.literal(voiceColor + "\u2726 Voice"));
        }

        if (activeTab == 0) {
            nameTagBtn.setMessage(Component.literal(survivalLocked ? "Tag: \u00A7fVanilla 1:1" : "Tag: " + TAG_MODES[nameTagMode]));
            String srcLabel = switch (skinSourceMode) { case 0 -> "Skin: My Skin"; case 1 -> "Skin: Username"; default -> "Skin: Preset"; };
            skinSourceBtn.setMessage(Component.literal(srcLabel));
            // Shows exactly one of the three skin-source controls sharing the same spot.
            ownerSkinStatusBtn.visible = (skinSourceMode == 0);
            skinUserBox.visible = (skinSourceMode == 1);
            presetBtn.visible = (skinSourceMode == 2);
            presetBtn.setMessage(Component.literal(PRESET_NAMES[skinPreset]));
            armModeBtn.setMessage(Component.literal("Arm:" + ARM_MODES[armMode]));
            String[] layerNames = {"Hat", "Coat", "LArm", "RArm", "LLeg", "RLeg", "Cape"};
            byte[] layerFlags = {64, 2, 4, 8, 16, 32, 1};
            for (int i = 0; i < 7; i++) {
                boolean on = (skinParts & layerFlags[i]) != 0;
                skinLayerBtns[i].setMessage(Component.literal((on ? "\u00A7a" : "\u00A78") + layerNames[i]));
            }
            // In survival the preview is always labelled as player form, whatever mobMorphId
            // holds.
            boolean isPlayerForm = survivalLocked || mobMorphId.isEmpty();
            playerFormBtn.setMessage(Component.literal(isPlayerForm ? "\u00A7a\u25CF Player" : "\u00A7e\u21BA Player"));
            mobFilterBtn.setMessage(Component.literal(MOB_FILTERS[mobFilterMode]));

            // Every slot stays visible; slots past the end of the list become inactive dashes so
            // the grid keeps its shape.
            for (int i = 0; i < MOB_SLOTS; i++) {
                int idx = mobScrollRow * 2 + i;
                Button slotBtn = mobSlotBtns[i];
                if (idx >= 0 && idx < filteredMobs.size()) {
                    var info = filteredMobs.get(idx);
                    boolean selected = !survivalLocked && info.id().equals(mobMorphId);
                    String prefix = survivalLocked ? "\u00A78" : (selected ? "\u00A7a\u25B6 " : (info.modded() ? "\u00A7d\u2726 " : "\u00A7f"));
                    String label = info.displayName();
                    // A name longer than 16 characters is cut to 15 plus "..": a 20-character name
                    // shows its first 15 characters.
                    if (label.length() > 16) label = label.substring(0, 15) + "..";
                    slotBtn.visible = true;
                    slotBtn.active = !survivalLocked;
                    slotBtn.setMessage(Component.literal(prefix + label));
                } else {
                    slotBtn.visible = true;
                    slotBtn.active = false;
                    slotBtn.setMessage(Component.literal("\u00A78\u2014"));
                }
            }
            // The arrows are enabled only when a move in that direction is possible; survival
            // disables both.
            int maxRow = Math.max(0, (filteredMobs.size() - 1) / 2 - 3);
            mobScrollUpBtn.active = !survivalLocked && mobScrollRow > 0;
            mobScrollDownBtn.active = !survivalLocked && mobScrollRow < maxRow;

            // In survival these buttons show fixed player values instead of reading the live
            // fields.
            if (survivalLocked) {
                mobHitboxBtn.setMessage(Component.literal("Box:\u00A7f1.8m"));
                mobSoundsBtn.setMessage(Component.literal("Sfx:\u00A78Player"));
                mobPowersBtn.setMessage(Component.literal("Powers:\u00A78OFF"));
            } else {
                mobHitboxBtn.setMessage(Component.literal("Box:" + (matchMobHitbox ? "\u00A7bMob" : "\u00A7a1.8m")));
                boolean soundsOn = (aiFlags & (1 << 7)) != 0;
                mobSoundsBtn.setMessage(Component.literal("Sfx:" + (soundsOn ? "\u00A7aON" : "\u00A7cOFF")));
                boolean powersOn = (aiFlags & (1 << 8)) != 0;
                mobPowersBtn.setMessage(Component.literal("Powers:" + (powersOn ? "\u00A7aON" : "\u00A7cOFF")));
            }
        } else if (activeTab == 1) {
            brainBtn.setMessage(Component.literal("Brain:" + (brainEnabled ? "\u00A7a130IQ" : "\u00A7cOFF")));
            // Clamped so that an out-of-range role ordinal still finds a label.
            roleBtn.setMessage(Component.literal("Role:" + ROLE_LABELS[Mth.clamp(squadRole, 0, ROLE_LABELS.length - 1)]));
            LanrerexEntity.Trait t = LanrerexEntity.Trait.values()[traitIndex];
            traitBtn.setMessage(Component.literal("\u00A7e" + t.name()));
            combatStyleBtn.setMessage(Component.literal(COMBAT_LABELS[combatStyle]));
            // For the adaptive tier, the tooltip also shows the tier resolved for the companion's
            // level. Level 1 is assumed when there is no companion.
            SkillTier tier = SkillTier.byOrdinal(skillTier);
            int botLv = (bot != null) ? bot.getBotLevel() : 1;
            SkillTier effective = tier.resolve(botLv);
            // Tier button shows the selected tier; the tooltip carries the details.
            skillTierBtn.setMessage(Component.literal("\u00A77Skill: " + tier.coloredLabel()));
            skillTierBtn.setTooltip(Tooltip.create(Component.literal(
                    "\u00A76\u2726 Companion Proficiency (\u0645\u0633\u062A\u0648\u0649 \u0627\u0644\u0627\u062D\u062A\u0631\u0627\u0641)\n"
                            + tier.describe()
                            + (tier == SkillTier.ADAPTIVE ? "\n\u00A77Currently: " + effective.coloredLabel() : "")
                            + "\n\u00A78Click to cycle tiers")));
            // Morph Powers is shown locked OFF in survival.
            setFlagLabel(flagParkourBtn, "Parkour", 1 << 0);
            setFlagLabel(flagBreakBtn, "Dig / Tunnel", 1 << 1);
            setFlagLabel(flagPlaceBtn, "Bridge / Pillar", 1 << 2);
            setFlagLabel(flagDoorsBtn, "Open Doors", 1 << 3);
            setFlagLabel(flagMlgBtn, "Water-MLG", 1 << 4);
            setFlagLabel(flagCraftBtn, "Auto-Craft", 1 << 5);
            setFlagLabel(flagTorchBtn, "Auto-Torches", 1 << 6);
            // This button is handled here because survival keeps it inactive with a fixed OFF
            // label.
            if (survivalLocked) {
                flagMorphPowersBtn.active = false;
                flagMorphPowersBtn.setMessage(Component.literal("Morph Powers: \u00A78OFF"));
            } else {
                setFlagLabel(flagMorphPowersBtn, "Morph Powers", 1 << 8);
            }
            // These bits, 1024 and 512, match the values passed to addAiFlagBtn for the same
            // buttons.
            setFlagLabel(flagMountSyncBtn, "Mount/Elytra", 1 << 10);
            setFlagLabel(flagShowPathBtn, "3D Path Laser", 1 << 9);
            setFlagLabel(flagCoopBtn, "Co-Op Share", 1 << 11);
        } else if (activeTab == 3) {
            ClientAiVoiceConfig cfg = ClientAiVoiceConfig.get();
            aiEnableBtn.setMessage(Component.literal("AI: " + (cfg.isAiEnabled() ? "\u00A7aON" : "\u00A7cOFF")));
            providerBtn.setMessage(Component.literal("AI: \u00A7e" + cfg.getProvider().label()));
            ttsModeBtn.setMessage(Component.literal("TTS: \u00A7d" + cfg.getTtsMode().shortLabel()));
            ttsModeBtn.setTooltip(Tooltip.create(Component.literal(cfg.getTtsMode().tooltip())));
            toggleShowKeyBtn.setMessage(Component.literal(showApiKeyPlain ? "\u00A7eHide" : "\u00A77Show"));
            // The chat provider and the effective TTS provider are checked separately, so custom
            // chat boxes and custom TTS boxes can appear independently of each other.
            boolean custom = cfg.getProvider() == ClientAiVoiceConfig.AiProvider.CUSTOM;
            boolean customTts = cfg.effectiveTtsProvider() == ClientAiVoiceConfig.AiProvider.CUSTOM;
            chatModelBtn.visible = !custom;
            customEndpointBox.visible = custom;
            customModelBox.visible = custom;
            voicePresetBtn.visible = true;
            personaBtn.visible = true;
            ttsOverrideBtn.visible = true;
            customTtsEndpointBox.visible = customTts;
            customTtsModelBox.visible = customTts;
            if (!custom) chatModelBtn.setMessage(Component.literal("Chat Model: \u00A7b" + cfg.activeChatModelName()));
            voicePresetBtn.setMessage(Component.literal("\u00A7f\uD83C\uDF99 " + cfg.activeGeminiVoice()));
            personaBtn.setMessage(Component.literal("\u00A76\u2726 " + cfg.getPersona().shortLabel()));
            ttsOverrideBtn.setMessage(Component.literal("TTS: \u00A7d" + cfg.getTtsProviderOverride().label()));
            // The row moves down 18 pixels only when the custom TTS boxes occupy y+96.
            // renderStudioPanelAndViewport computes the same value for the volume readout.
            int row6Y = topPos + (customTts ? 114 : 96);
            chatTriggerBtn.setY(row6Y); visionModeBtn.setY(row6Y); reactiveEventsBtn.setY(row6Y);
            volDownBtn.setY(row6Y); volUpBtn.setY(row6Y);
            chatTriggerBtn.setMessage(Component.literal(cfg.isListenAllChat() ? "Chat:\u00A7aDirect" : "Chat:\u00A7b@Name"));
            visionModeBtn.setMessage(Component.literal("\u00A7b" + cfg.getVisionMode().label()));
            reactiveEventsBtn.setMessage(Component.literal("React:" + (cfg.isReactiveEvents() ? "\u00A7aON" : "\u00A78OFF")));
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        // AI Studio "Talk to companion" — Enter / keypad Enter sends the quick prompt.
        if (activeTab == 3 && quickPromptBox != null && quickPromptBox.isFocused()) {
            if (keyCode == 257 || keyCode == 335) {
                submitQuickVoicePrompt();
                return true;
            }
        }
        return super.keyPressed(event);
    }

    /**
     * Labels a flag button ON or OFF from a single bit of aiFlags.
     */
    private void setFlagLabel(Button btn, String name, int bit) {
        boolean on = (aiFlags & bit) != 0;
        btn.setMessage(Component.literal(name + ": " + (on ? "\u00A7aON" : "\u00A7cOFF")));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Zoom preview when mouse is over canvas
        int previewLeft = leftPos + 8;
        int previewTop = topPos + 26;
        int previewRight = leftPos + 102;
        int previewBottom = topPos + 160;
        if (mouseX >= previewLeft && mouseX <= previewRight && mouseY >= previewTop && mouseY <= previewBottom) {
            // Each notch adds 0.12 times scrollY: one notch up from 1.0 gives 1.12. The result is
            // kept between 0.45 and 2.0.
            previewZoom = Mth.clamp(previewZoom + (float) scrollY * 0.12F, 0.45F, 2.0F);
            return true;
        }
        // Scroll mob list on right panel
        if (activeTab == 0) {
            int lx = leftPos + 108;
            // The region has no right edge and spans y+92 to y+200 under the search row.
            if (mouseX >= lx && mouseY >= topPos + 92 && mouseY <= topPos + 200) {
                int maxRow = Math.max(0, (filteredMobs.size() - 1) / 2 - 3);
                // Moves exactly one row per event, whatever the scroll amount; scrolling up moves
                // towards row 0.
                int step = scrollY > 0 ? -1 : 1;
                mobScrollRow = Mth.clamp(mobScrollRow + step, 0, maxRow);
                refreshAllLabels();
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Sends every live value in one packet. quickAction is empty for a plain save, or carries an
     * order id or OPEN_INVENTORY.
     */
    private void sendConfigPacket(String quickAction) {
        if (bot == null) return;
        // A blank name is sent as "Lanrerex". Every live value is sent, including the survival
        // defaults set in the constructor.
        String finalName = nameBox != null && !nameBox.getValue().trim().isEmpty() ? nameBox.getValue().trim() : "Lanrerex";
        // Arguments are positional, so their order must match the packet's constructor.
        LanrerexNetwork.CHANNEL.sendToServer(new LanrerexNetwork.C2SUpdateBotConfigPacket(
                bot.getId(), finalName, computeSkinTargetString(), skinPreset, armMode, skinParts,
                mobMorphId, customScale, matchMobHitbox, moveSpeedMult, followDist,
                combatStyle, aiFlags, nameTagMode, traitIndex, squadRole, brainEnabled, skillTier, quickAction));
    }

    @Override
    public void onClose() {
        // Keeps changes only when committed is true and Cancel was not pressed.
        if (committed && !cancelClicked) {
            // Persist AI / voice config.
            commitAiVoiceConfig();
        } else {
            // Roll back voice/AI fields, then resync the status to the server.
            ClientAiVoiceConfig cfg = ClientAiVoiceConfig.get();
            // Restores the voice config from the snapshot, then resends the status so it reflects
            // the restored values.
            cfg.restore(voiceConfigSnapshot);
            cfg.syncStatusToServer();
            // Restore companion skin/mob-morph preview edits made this session.
            if (bot != null) {
                // Writes snapName back as the custom name. When the companion had no custom name
                // on open, the snapshot holds "Lanrerex" and that is what gets set.
                bot.setCustomName(Component.literal(snapName));
                bot.setSkinTarget(snapSkinTarget);
                bot.setSkinPreset(snapSkinPreset);
                bot.setArmModelMode(snapArmMode);
                bot.setSkinPartsMask(snapSkinParts);
                // Survival skips the same four fields that syncPreviewState skips, so the restore
                // only undoes what the preview could have changed.
                if (!survivalLocked) {
                    bot.setMobMorphId(snapMobMorphId);
                    bot.setCustomScale(snapCustomScale);
                    bot.setMatchMobHitbox(snapMatchHitbox);
                    bot.setNameTagMode(snapNameTagMode);
                }
            }
        }
        // When opened from another screen, closing returns to that screen; otherwise the default
        // close applies.
        if (parentScreen != null && minecraft != null) {
            minecraft.setScreen(parentScreen);
            return;
        }
        super.onClose();
    }

    /**
     * Picks a pixel scale so the model fills the preview box. The reference span is 1.85 for a
     * player, or the larger of the morph's height and 1.35× its width, never below 0.85.
     */
    private int computeOptimalPreviewScale() {
        float refSpan = 1.85F;
        if (!survivalLocked && !mobMorphId.isEmpty()) {
            for (var info : allMobs) {
                if (info.id().equals(mobMorphId)) {
                    // Example: a 0.5-high, 0.5-wide morph gives max(0.85, max(0.5, 0.675)) = 0.85.
                    refSpan = Math.max(0.85F, Math.max(info.height(), info.width() * 1.35F));
                    break;
                }
            }
        }
        float previewAreaHeight = 84.0F;
        float raw = previewAreaHeight / refSpan * previewZoom;
        // At zoom 1 a player gives 84/1.85 ≈ 45.4, which rounds to 45. The 0.85 span gives 98.8,
        // which is clamped to 72.
        return Mth.clamp(Math.round(raw), 8, 72);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor gfx, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(gfx, mouseX, mouseY, partialTick);
        renderStudioPanelAndViewport(gfx, mouseX, mouseY);
    }

    /**
     * Draws the panel frame, the left portrait column and the per-tab decorations that are not
     * widgets. Colours are ARGB ints.
     */
    private void renderStudioPanelAndViewport(GuiGraphicsExtractor gfx, int mouseX, int mouseY) {
        // Panel border, background and header bar
        gfx.fill(leftPos - 2, topPos - 2, leftPos + PANEL_W + 2, topPos + PANEL_H + 2, 0xFFD4AF37);
        gfx.fill(leftPos, topPos, leftPos + PANEL_W, topPos + PANEL_H, 0xF212151E);
        gfx.fill(leftPos, topPos, leftPos + PANEL_W, topPos + 22, 0xFF1F1629);
        gfx.fill(leftPos, topPos + 22, leftPos + PANEL_W, topPos + 23, 0xFF6E5725);

        String titleText = standaloneAiMode ? "\u00A7d\u00A7l\u2726 AI & Cloud Voice"
                : (survivalLocked ? "\u00A7f\u00A7l\u2726 Companion Profile" : "\u00A76\u00A7l\u2726 Redested Studio");
        gfx.text(font, titleText, leftPos + 8, topPos + 7, 0xFFFFFFFF, false);

        int previewLeft = leftPos + 8;
        int previewTop = topPos + 26;
        int previewRight = leftPos + 102;
        int previewBottom = topPos + 160;
        gfx.fill(previewLeft - 1, previewTop - 1, previewRight + 1, previewBottom + 1, 0xFF5A4824);
        gfx.fill(previewLeft, previewTop, previewRight, previewBottom, 0xFF0A0C12);

        // The portrait and status readouts need an entity; the other branch draws the standalone
        // information instead.
        if (bot != null) {
            int entityScale = computeOptimalPreviewScale();
            ClientGuiHooks.renderCompanionPortraitBox(gfx, previewLeft, previewTop, previewRight, previewBottom,
                    entityScale, mouseX, mouseY, bot);

            String formLabel = survivalLocked ? "\u00A7fPlayer (1:1)"
                    : (mobMorphId.isEmpty() ? "\u00A7aPlayer Skin" : "\u00A7dMob Morph");
            gfx.centeredText(font, formLabel, (previewLeft + previewRight) / 2, previewTop + 3, 0xFFFFFFFF);

            String scaleText = survivalLocked ? "\u00A771.0x"
                    : String.format(Locale.ROOT, "\u00A7e%.1fx", customScale);
            gfx.centeredText(font, scaleText, leftPos + 45, topPos + 167, 0xFFFFFFFF);

            gfx.fill(previewLeft, topPos + 182, previewRight, topPos + 219, 0xAA0A0C12);
            gfx.text(font, "\u00A7eLv." + bot.getBotLevel() + " " + ROLE_LABELS[Mth.clamp(squadRole, 0, ROLE_LABELS.length - 1)],
                    previewLeft + 3, topPos + 185, 0xFFFFFFFF, false);
            // Shows the tier resolved for the companion's current level, not the raw setting.
            gfx.text(font, "\u00A7c\u2764" + (int) bot.getHealth() + "/" + (int) bot.getMaxHealth()
                            + " " + SkillTier.byOrdinal(skillTier).resolve(bot.getBotLevel()).coloredLabel(),
                    previewLeft + 3, topPos + 196, 0xFFFFFFFF, false);
            String shortTask = bot.getTaskName();
            // A task name longer than 14 characters is cut to 13 plus "..".
            if (shortTask.length() > 14) shortTask = shortTask.substring(0, 13) + "..";
            gfx.text(font, "\u00A7b" + shortTask, previewLeft + 3, topPos + 207, 0xFFFFFFFF, false);
        } else {
            ClientAiVoiceConfig cfgLeft = ClientAiVoiceConfig.get();
            gfx.centeredText(font, "\u00A7d\u2726 Standalone AI", (previewLeft + previewRight) / 2, previewTop + 6, 0xFFFFFFFF);
            gfx.text(font, ClientGuiHooks.truncateFormatted(font, "\u00A77AI: "
                            + (cfgLeft.isAiEnabled() ? "\u00A7aON" : "\u00A7cOFF"), 88), previewLeft + 4,
                    previewTop + 24, 0xFFFFFFFF, false);
            gfx.text(font, ClientGuiHooks.truncateFormatted(font, "\u00A77API: \u00A7e" + cfgLeft.getProvider().label(), 88),
                    previewLeft + 4, previewTop + 36, 0xFFFFFFFF, false);
            gfx.text(font, ClientGuiHooks.truncateFormatted(font, "\u00A77TTS: \u00A7d" + cfgLeft.effectiveTtsProvider().label(), 88),
                    previewLeft + 4, previewTop + 48, 0xFFFFFFFF, false);
            gfx.text(font, ClientGuiHooks.truncateFormatted(font, cfgLeft.isReadyForAiChat()
                            ? "\u00A7a\u2714 Chat Ready" : "\u00A7c\u26A0 Needs Key/URL", 88),
                    previewLeft + 4, previewTop + 64, 0xFFFFFFFF, false);
            gfx.text(font, ClientGuiHooks.truncateFormatted(font, cfgLeft.isReadyForCloudTts()
                            ? "\u00A7a\u2714 Cloud TTS" : "\u00A77TTS Muted/Off", 88),
                    previewLeft + 4, previewTop + 76, 0xFFFFFFFF, false);
            // No loaded level is treated as the main menu, which selects different help text.
            Minecraft mc = minecraft != null ? minecraft : Minecraft.getInstance();
            boolean inMainMenu = mc == null || mc.level == null;
            if (inMainMenu) {
                gfx.text(font, ClientGuiHooks.truncateFormatted(font,
                                Component.translatable("gui.lanrerex.standalone.main_menu.title").getString(), 88),
                        previewLeft + 4, previewTop + 98, 0xFFE2E8F0, false);
                gfx.text(font, ClientGuiHooks.truncateFormatted(font,
                                Component.translatable("gui.lanrerex.standalone.main_menu.line1").getString(), 88),
                        previewLeft + 4, previewTop + 109, 0xFFAAAAAA, false);
                gfx.text(font, ClientGuiHooks.truncateFormatted(font,
                                Component.translatable("gui.lanrerex.standalone.main_menu.line2").getString(), 88),
                        previewLeft + 4, previewTop + 120, 0xFFAAAAAA, false);
            } else {
                gfx.text(font, "\u00A77No companion", previewLeft + 4, previewTop + 98, 0xFFAAAAAA, false);
                gfx.text(font, "\u00A77spawned yet.", previewLeft + 4, previewTop + 109, 0xFFAAAAAA, false);
                gfx.text(font, "\u00A7b/lanrerex spawn", previewLeft + 4, previewTop + 123, 0xFFFFFFFF, false);
            }
            // Standalone mode always shows a fixed 1.0x scale readout.
            gfx.centeredText(font, "\u00A781.0x", leftPos + 45, topPos + 167, 0xFF888888);
            gfx.fill(previewLeft, topPos + 182, previewRight, topPos + 219, 0xAA0A0C12);
            gfx.text(font, "\u00A7dCloud-Only TTS", previewLeft + 3, topPos + 186, 0xFFFFFFFF, false);
            gfx.text(font, "\u00A77Chat [T] (no /)", previewLeft + 3, topPos + 198, 0xFFCCCCCC, false);
            gfx.text(font, "\u00A77Mic [Z] | Studio [G]", previewLeft + 3, topPos + 209, 0xFFCCCCCC, false);
        }

        int lx = leftPos + 108;

        // The banner counts filtered entries against all entries, for example 12/80 while
        // searching.
        if (activeTab == 0) {
            gfx.fill(lx, topPos + 84, lx + 280, topPos + 85, 0xFF554422);
            String morphBanner = survivalLocked
                    ? "\u00A77\u25BC Mob Morphs (Creative Mode Only \u2014 Survival is 1:1 Player)"
                    : "\u00A76\u25BC Mob Morph Selector \u00A77(" + filteredMobs.size() + "/" + allMobs.size() + " Vanilla & Modded)";
            gfx.text(font, morphBanner, lx, topPos + 86, 0xFFFFFFFF, false);
        } else if (activeTab == 1) {
            // The speed and follow readouts are drawn every frame here, which is why their buttons
            // skip refreshAllLabels.
            gfx.fill(lx + 21, topPos + 66, lx + 117, topPos + 83, 0xAA0A0C12);
            String speedReadout = survivalLocked
                    ? "\u00A77Speed: \u00A7f1.0x"
                    : String.format(Locale.ROOT, "\u00A7fSpeed: \u00A7a%.1fx", moveSpeedMult);
            gfx.centeredText(font, speedReadout, lx + 69, topPos + 70, 0xFFFFFFFF);
            gfx.fill(lx + 163, topPos + 66, lx + 259, topPos + 83, 0xAA0A0C12);
            gfx.centeredText(font, String.format(Locale.ROOT, "\u00A7fFollow: \u00A7b%.1fm", followDist), lx + 211, topPos + 70, 0xFFFFFFFF);
            gfx.fill(lx, topPos + 86, lx + 280, topPos + 87, 0xFF554422);
            gfx.text(font, "\u00A76\u25BC Pathfinder, Morph Powers, Mounts & 3D Laser", lx, topPos + 89, 0xFFFFFFFF, false);
        } else if (activeTab == 2 && bot != null) {
            String keysHint = survivalLocked
                    ? " \u00A78| \u00A7f[Z]\u00A77 Mic \u00A7f[X]\u00A77 Ping \u00A7f[V]\u00A77 Wheel \u00A7f[G]\u00A77 Profile"
                    : " \u00A78| \u00A7f[Z]\u00A77 Mic \u00A7f[X]\u00A77 Ping \u00A7f[V]\u00A77 Wheel \u00A7f[H]\u00A77 Bag";
            gfx.text(font, "\u00A77Food:\u00A76" + bot.getFood() + " \u00A7b\u26E8" + bot.getArmorValue() + keysHint, lx + 2, topPos + 215, 0xFFFFFFFF, false);
        } else if (activeTab == 3) {
            ClientAiVoiceConfig cfg = ClientAiVoiceConfig.get();
            boolean customTts = cfg.effectiveTtsProvider() == ClientAiVoiceConfig.AiProvider.CUSTOM;
            // Must match the row offset in refreshAllLabels so the percentage lands between the
            // moved volume buttons.
            int row6Y = topPos + (customTts ? 114 : 96);
            gfx.fill(lx + 227, row6Y, lx + 263, row6Y + 16, 0xAA0A0C12);
            // Volume is shown as a rounded percentage: 0.7 shows as 70%.
            int volPct = Math.round(cfg.getVoiceVolume() * 100.0f);
            gfx.centeredText(font, "\u00A7f" + volPct + "%", lx + 245, row6Y + 4, 0xFFFFFFFF);

            // The info card fills from below row 6 to y+174. That is 60 pixels tall normally and
            // 42 when row 6 has moved to y+114.
            int cardTop = row6Y + 18;
            int cardBottom = topPos + 174;
            gfx.fill(lx, cardTop, lx + 280, cardBottom, 0xCC0A0D16);
            gfx.fill(lx, cardTop, lx + 280, cardTop + 1, 0xFF7C3AED);
            gfx.fill(lx, cardBottom - 1, lx + 280, cardBottom, 0xFF4C1D95);
            ClientAiVoiceConfig.TtsMode mode = cfg.getTtsMode();
            String line1;
            String line2;
            if (mode == ClientAiVoiceConfig.TtsMode.INTERACTIVE_AI) {
                line1 = "\u00A7d\u2726 " + Component.translatable("gui.lanrerex.tts.smart_ai").getString();
                line2 = "\u00A77Tone: \u00A7aDynamic Emotions (<laugh>, <sigh>) | \u00A7b" + cfg.effectiveTtsModel();
            } else if (mode == ClientAiVoiceConfig.TtsMode.LITE_AI) {
                line1 = "\u00A7b\u26A1 " + Component.translatable("gui.lanrerex.tts.lite_ai").getString();
                line2 = "\u00A77Fast Cloud Neural TTS | \u00A7b" + cfg.effectiveTtsModel();
            } else {
                line1 = "\u00A77\uD83D\uDD07 " + Component.translatable("gui.lanrerex.tts.muted").getString();
                line2 = "\u00A77Switch TTS above to \u00A7d\u2605 Smart AI\u00A77 for Cloud Emotional Voice!";
            }
            gfx.text(font, ClientGuiHooks.truncateFormatted(font, line1, 272), lx + 4, cardTop + 3, 0xFFFFFFFF, false);
            // The second line and the lower status row need at least 48 pixels, so they drop out
            // when the custom TTS row takes the space; the status line then moves up to the second
            // row.
            if (cardBottom - cardTop >= 48) {
                gfx.text(font, ClientGuiHooks.truncateFormatted(font, line2, 272), lx + 4, cardTop + 14, 0xFFFFFFFF, false);
            }

            String keyState = cfg.isReadyForAiChat() ? "\u00A7a\u2714 AI Ready" : "\u00A7c\u26A0 Needs Key/URL";
            String statusLine = keyState + " \u00A78| " + GeminiInteractiveVoiceEngine.getLiveStatusLine();
            int statusY = cardBottom - cardTop >= 48 ? cardTop + 25 : cardTop + 14;
            gfx.text(font, ClientGuiHooks.truncateFormatted(font, statusLine, 272), lx + 4, statusY, 0xFFFFFFFF, false);

            // With a companion, the bars follow the louder of its speech and the microphone. In
            // standalone mode any playing voice shows at least 0.25.
            float liveAmp;
            if (bot != null) {
                liveAmp = Math.max(ClientVoicePlayer.getLiveAmplitude(bot.getId()), ClientMicPushToTalk.getLiveMicLevel());
            } else if (ClientVoicePlayer.isAnyPlaying()) {
                liveAmp = Math.max(0.25F, ClientVoicePlayer.getCurrentAmplitude());
            } else {
                liveAmp = ClientMicPushToTalk.getLiveMicLevel();
            }

            int eqBaseY = cardBottom - 4;
            // Bar height is limited to 8-14 pixels by the space under the status line. Both card
            // heights yield 14.
            int maxBarH = Math.max(8, Math.min(14, cardBottom - statusY - 12));
            for (int b = 0; b < 16; b++) {
                // Each of the 16 bars gets a phase offset in a sine of time in 55 ms steps, scaled
                // by the amplitude. At near-zero amplitude all bars sit at 0.14 of full height.
                float wave = liveAmp > 0.01F
                        ? Mth.clamp(liveAmp * (0.45F + 0.55F * Math.abs(Mth.sin((float) (System.currentTimeMillis() / 55L + b * 2)))), 0.14F, 1.0F)
                        : 0.14F;
                int bh = Math.max(2, Math.round(wave * maxBarH));
                int bx = lx + 5 + b * 6;
                // Active bars alternate between two colours; idle bars share a third.
                int barCol = liveAmp > 0.01F ? ((b % 2 == 0) ? 0xFF38BDF8 : 0xFFE879F9) : 0xFF283044;
                gfx.fill(bx, eqBaseY - bh, bx + 4, eqBaseY, barCol);
            }

            // The hint matches the chat trigger setting: direct chat versus addressing the
            // companion by name.
            String chatHint = cfg.isListenAllChat()
                    ? "\u00A7b\uD83C\uDF99 Hold [Z]\u00A77 Mic \u00A78|\u00A7a [T]\u00A77 Direct Chat!"
                    : "\u00A7b\uD83C\uDF99 Hold [Z]\u00A77 Mic \u00A78|\u00A77 'bot ...' in Chat";
            gfx.text(font, ClientGuiHooks.truncateFormatted(font, chatHint, 170), lx + 106, cardBottom - 12, 0xFFAAAAAA, false);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gfx, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(gfx, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
