/*
 * Shows a companion bot's equipment and backpack beside the viewing player's inventory, and writes
 * every edit back to the entity. Bot-side menu slots 0–41 sit on one 42-slot container whose index
 * equals the menu index. Outside bulk writes, each change to that container pushes its whole
 * contents to the entity through syncToBot. populateFromBot reads the entity back into the
 * container. The server builds the menu from a live bot. The client builds it from the open data
 * and resolves the entity only if it is loaded. The actions (sort, auto-equip, deposit) first sync
 * to the bot, then let bot or squad code act, then re-populate and broadcast.
 */
package com.lanrerex.inventory;

import com.lanrerex.Lanrerex;
import com.lanrerex.ai.BotUtils;
import com.lanrerex.ai.MobilityFormationEngine;
import com.lanrerex.ai.SquadCoordinator;
import com.lanrerex.core.CompanionAccessPolicy;
import com.lanrerex.entity.LanrerexEntity;
import com.lanrerex.network.LanrerexNetwork;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Shared menu: creative (9×4 + player inv) or survival crafting layout.
 * On the client the bot is resolved from the open data when it is loaded; otherwise the snapshot values are shown.
 */
public class BotInventoryMenu extends AbstractContainerMenu {

    // ── Slot indices ─────────────────────────────────────────
    public static final int SLOT_HEAD = 0, SLOT_CHEST = 1, SLOT_LEGS = 2, SLOT_FEET = 3;
    public static final int SLOT_MAINHAND = 4, SLOT_OFFHAND = 5;
    /**
     * BACKPACK_END is also the size of the bot container. In the survival layout only indices 6–40
     * act as backpack, because slot 41 is hidden there.
     */
    public static final int BACKPACK_START = 6, BACKPACK_END = 42; // 36 slots

    /**
     * The player block starts at menu index 42 in both layouts, because both layouts add exactly
     * 42 bot-side slots first (including the hidden slot in survival).
     */
    public static final int PLAYER_INV_START = 42, PLAYER_INV_END = 69;
    public static final int PLAYER_HOTBAR_START = 69, PLAYER_HOTBAR_END = 78;

    /**
     * These slots exist only in the survival layout: 78 = 42 + 27 + 9 is the first index after the
     * player hotbar, and inputs 79–82 follow in row-major order.
     */
    public static final int CRAFT_RESULT_SLOT = 78;
    public static final int CRAFT_INPUT_START = 79, CRAFT_INPUT_END = 83; // 2×2

    /**
     * The array position equals the bot container slot, so equipment slot i is container slot i;
     * the first four entries line up with EMPTY_ARMOR_SLOTS.
     */
    private static final EquipmentSlot[] EQUIP_ORDER = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET,
            EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND
    };

    private static final Identifier[] EMPTY_ARMOR_SLOTS = {
            InventoryMenu.EMPTY_ARMOR_SLOT_HELMET,
            InventoryMenu.EMPTY_ARMOR_SLOT_CHESTPLATE,
            InventoryMenu.EMPTY_ARMOR_SLOT_LEGGINGS,
            InventoryMenu.EMPTY_ARMOR_SLOT_BOOTS
    };

    /**
     * Null when the client could not find the entity, or when no bot was given. The display
     * getters then fall back to the remote* snapshot values, and stillValid returns false.
     */
    @Nullable private final LanrerexEntity bot;
    /** The player who opened this menu (used for crafting recipe resolution). */
    private final Player viewerPlayer;
    /**
     * Snapshot values from the open data, used only when bot is null.
     */
    private final int targetEntityId;
    private final String remoteName;
    private final int remoteLevel;
    private final String remoteRole;
    private final int remoteHp;
    private final int remoteMaxHp;
    private final int remoteArmor;
    private final int remoteFood;
    private final boolean remoteSharedCoop;
    /**
     * Fixed at construction. It chooses which slots exist, the backpack end, and whether crafting
     * runs.
     */
    private final boolean survivalLayout;
    private final SimpleContainer botContainer;
    private final CraftingContainer craftSlots;
    private final ResultContainer resultSlots;

    /**
     * Set around bulk writes so that each setItem does not call syncToBot on a half-written
     * container. Without it, clearing the slots in populateFromBot would empty the bot before its
     * inventory had been read.
     */
    private boolean suppressSync = false;
    /**
     * Exposed through isSyncingToBot so other code can tell that entity changes are coming from
     * this menu's push.
     */
    private boolean syncingToBot = false;

    /** Client packet or server open — resolved in one place so {@code bot} is final. */
    private record ClientBotSnapshot(
            @Nullable LanrerexEntity bot,
            int entityId,
            String name,
            int level,
            String role,
            int hp,
            int maxHp,
            int armor,
            int food,
            boolean sharedCoop,
            boolean survivalLayout) {}

    /**
     * Buffer-based factory, suited to a menu-type registration that hands over the raw open
     * buffer.
     */
    public static BotInventoryMenu fromNetwork(int containerId, Inventory playerInv, FriendlyByteBuf extraData) {
        return new BotInventoryMenu(containerId, playerInv, extraData);
    }

    /** Typed client entry from the open payload. */
    public BotInventoryMenu(int containerId, Inventory playerInv, LanrerexNetwork.OpenBotInvPayload extraData) {
        this(containerId, playerInv, resolveClientSnapshot(playerInv.player, extraData));
    }

    /** Client entry reading the open data from a buffer. */
    public BotInventoryMenu(int containerId, Inventory playerInv, FriendlyByteBuf extraData) {
        this(containerId, playerInv, resolveClientSnapshot(playerInv.player, extraData));
    }

    /**
     * With no payload, the menu uses placeholder stats and picks the survival layout only if the
     * player is in neither creative nor spectator mode.
     */
    private static ClientBotSnapshot resolveClientSnapshot(Player player, LanrerexNetwork.OpenBotInvPayload p) {
        if (p == null) {
            boolean fallbackSurv = player != null && !player.isCreative() && !player.isSpectator();
            return new ClientBotSnapshot(null, -1, "Lanrerex", 1, "AUTO_FLEX",
                    20, 20, 0, 20, false, fallbackSurv);
        }
        LanrerexEntity resolved = null;
        // A negative id means no target. The entity is only looked up when the client level
        // exists, and any non-bot entity with that id is ignored.
        if (player != null && player.level() != null && p.entityId() >= 0) {
            Entity e = player.level().getEntity(p.entityId());
            if (e instanceof LanrerexEntity rb) {
                resolved = rb;
            }
        }
        return new ClientBotSnapshot(resolved, p.entityId(), p.botName(), p.botLevel(), p.roleName(),
                p.hp(), p.maxHp(), p.armor(), p.food(), p.sharedCoop(), p.survivalMode());
    }

    private static ClientBotSnapshot resolveClientSnapshot(Player player, FriendlyByteBuf buf) {
        // An absent or already drained buffer gives the same placeholder snapshot as a null
        // payload.
        if (buf == null || !buf.isReadable()) {
            boolean fallbackSurv = player != null && !player.isCreative() && !player.isSpectator();
            return new ClientBotSnapshot(null, -1, "Lanrerex", 1, "AUTO_FLEX",
                    20, 20, 0, 20, false, fallbackSurv);
        }
        // The fields are read in a fixed order: id, name (at most 48 chars), level, role (at most
        // 24), hp, max hp, armor, food, shared-coop, survival. Any missing trailing field falls
        // back to a default.
        int entityId = buf.readVarInt();
        String name = buf.isReadable() ? buf.readUtf(48) : "Lanrerex";
        int level = buf.isReadable() ? buf.readVarInt() : 1;
        String role = buf.isReadable() ? buf.readUtf(24) : "AUTO_FLEX";
        int hp = buf.isReadable() ? buf.readVarInt() : 20;
        int maxHp = buf.isReadable() ? buf.readVarInt() : 20;
        int armor = buf.isReadable() ? buf.readVarInt() : 0;
        int food = buf.isReadable() ? buf.readVarInt() : 20;
        boolean sharedCoop = buf.isReadable() && buf.readBoolean();
        LanrerexEntity resolved = null;
        if (player != null && player.level() != null && entityId >= 0) {
            Entity e = player.level().getEntity(entityId);
            if (e instanceof LanrerexEntity rb) {
                resolved = rb;
            }
        }
        // The survival flag is read after the entity lookup. That way a short buffer can fall back
        // to the loaded bot's own mode first, and only then to the viewer's game mode.
        boolean survival = buf.isReadable()
                ? buf.readBoolean()
                : resolved != null
                ? resolved.isSurvivalPlayerMode()
                : player != null && !player.isCreative() && !player.isSpectator();
        return new ClientBotSnapshot(resolved, entityId, name, level, role, hp, maxHp, armor, food, sharedCoop,
                survival);
    }

    /**
     * Server-side entry: the snapshot is taken from the live bot, and a null bot gets the same
     * defaults as the client fallback.
     */
    public BotInventoryMenu(int containerId, Inventory playerInv, @Nullable LanrerexEntity bot) {
        this(containerId, playerInv, new ClientBotSnapshot(
                bot,
                bot != null ? bot.getId() : -1,
                bot != null ? bot.getName().getString() : "Lanrerex",
                bot != null ? bot.getBotLevel() : 1,
                bot != null ? bot.getSquadRole().name() : "AUTO_FLEX",
                bot != null ? (int) Math.ceil(bot.getHealth()) : 20,
                bot != null ? (int) Math.ceil(bot.getMaxHealth()) : 20,
                bot != null ? bot.getArmorValue() : 0,
                bot != null ? bot.getFood() : 20,
                bot != null && bot.isSharedCoop(),
                bot != null ? bot.isSurvivalPlayerMode() : !playerInv.player.isCreative() && !playerInv.player.isSpectator()));
    }

    /**
     * Every public constructor ends here. Fields are set from the snapshot, then the container is
     * created and filled, then slots are added in index order.
     */
    private BotInventoryMenu(int containerId, Inventory playerInv, ClientBotSnapshot snap) {
        super(Lanrerex.BOT_INVENTORY_MENU.get(), containerId);
        this.bot = snap.bot();
        this.viewerPlayer = playerInv.player;
        this.targetEntityId = snap.entityId();
        this.remoteName = snap.name();
        this.remoteLevel = snap.level();
        this.remoteRole = snap.role();
        this.remoteHp = snap.hp();
        this.remoteMaxHp = snap.maxHp();
        this.remoteArmor = snap.armor();
        this.remoteFood = snap.food();
        this.remoteSharedCoop = snap.sharedCoop();
        this.survivalLayout = snap.survivalLayout();

        // The setChanged override is the single hook that forwards container edits to the entity.
        // SimpleContainer.setItem calls setChanged, so a single slot write triggers a full sync
        // unless suppressSync is set.
        this.botContainer = new SimpleContainer(BACKPACK_END) {
            @Override
            public void setChanged() {
                super.setChanged();
                onBotContainerChanged(this);
            }
        };
        // Passing this menu makes grid edits call slotsChanged, which recomputes the crafting
        // result.
        this.craftSlots = new TransientCraftingContainer(this, 2, 2);
        this.resultSlots = new ResultContainer();

        // Only the server reconciles the bot's equipment, registers this menu with the bot, and
        // fills the container. The client gets slot contents through normal menu syncing.
        if (bot != null && !playerInv.player.level().isClientSide()) {
            bot.reconcileEquippedWithInventory();
            bot.attachActiveInventoryMenu(playerInv.player, this);
            populateFromBot(bot);
        }

        if (survivalLayout) {
            // ── Armor strip (x=8) ─────────────────────────────────────────
            for (int i = 0; i < 4; i++) {
                EquipmentSlot eqSlot = EQUIP_ORDER[i];
                final Identifier emptyIcon = EMPTY_ARMOR_SLOTS[i];
                // Armor slots take one item each. With a bot, the bot decides what fits; without
                // one, the slot accepts armor for that slot, or a glider in the chest slot.
                this.addSlot(new Slot(botContainer, i, 8, 8 + i * 18) {
                    @Override public int getMaxStackSize() { return 1; }
                    @Override public boolean mayPlace(ItemStack stack) {
                        if (stack.isEmpty()) return false;
                        if (bot != null) return bot.isEquippableInSlot(stack, eqSlot);
                        return BotUtils.isArmorForSlot(stack, eqSlot)
                            || (eqSlot == EquipmentSlot.CHEST && BotUtils.isGlider(stack));
                    }
                    @Override public Identifier getNoItemIcon() { return emptyIcon; }
                });
            }
            // The main hand sits at the first column of the hotbar row (x=8, y=142). This is why
            // the backpack hotbar below starts one column to the right.
            this.addSlot(new Slot(botContainer, SLOT_MAINHAND, 8, 142));

            this.addSlot(new Slot(botContainer, SLOT_OFFHAND, 77, 62) {
                @Override public Identifier getNoItemIcon() { return InventoryMenu.EMPTY_ARMOR_SLOT_SHIELD; }
            });

            // ── Backpack main 3×9 (x=8, y=84) ───────────────────────────────
            for (int row = 0; row < 3; row++)
                for (int col = 0; col < 9; col++) {
                    int idx = BACKPACK_START + row * 9 + col;
                    this.addSlot(new Slot(botContainer, idx, 8 + col * 18, 84 + row * 18));
                }
            // ── Backpack hotbar 8 (y=142) ─────────────────────────────────
            for (int col = 0; col < 8; col++) {
                // Container indices 33–40, drawn at columns 2–9 of the row.
                int idx = BACKPACK_START + 27 + col;
                this.addSlot(new Slot(botContainer, idx, 8 + (col + 1) * 18, 142));
            }

            // Slot 41 is hidden and locked; it is not part of the survival backpack.
            this.addSlot(new Slot(botContainer, 41, -2000, -2000) {
                // A real but inactive slot keeps the menu index equal to the container index, so
                // the player block still starts at 42. Nothing can be placed into it.
                @Override
                public boolean isActive() {
                    return false;
                }

                @Override
                public boolean mayPlace(ItemStack stack) {
                    return false;
                }
            });

            // ── Player inventory, to the right of the bot block. ──
            final int px = 190;
            final int pInvRowY = 84;
            // 84 + 58 = 142, which puts the player hotbar on the same row as the bot's hotbar.
            final int pHotbarY = pInvRowY + 58;
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 9; col++) {
                    // Player container indices 9–35 are the main inventory; indices 0–8, added
                    // next, are the hotbar.
                    this.addSlot(new Slot(playerInv, col + row * 9 + 9, px + col * 18, pInvRowY + row * 18));
                }
            }
            for (int col = 0; col < 9; col++) {
                this.addSlot(new Slot(playerInv, col, px + col * 18, pHotbarY));
            }

            // ── Crafting: one compact 2×2 at x=98. ──
            final int craftX = 98;
            final int craftY = 18;
            // Added before the inputs so it lands on menu index 78 (CRAFT_RESULT_SLOT), which
            // updateCraftingResult and quickMoveStack rely on.
            this.addSlot(new ResultSlot(playerInv.player, craftSlots, resultSlots, 0, craftX + 56, craftY + 10));
            for (int row = 0; row < 2; row++) {
                for (int col = 0; col < 2; col++) {
                    this.addSlot(new Slot(craftSlots, row * 2 + col, craftX + col * 18, craftY + row * 18));
                }
            }
        } else {
            // Creative layout: a 2×2 armor grid, hands to the right, then all 36 backpack slots in
            // four rows, and no crafting.
            final int[][] armorCoords = {{8, 16},{8,34},{26,16},{26,34}};
            for (int i = 0; i < 4; i++) {
                EquipmentSlot eqSlot = EQUIP_ORDER[i];
                this.addSlot(new Slot(botContainer, i, armorCoords[i][0], armorCoords[i][1]) {
                    @Override public int getMaxStackSize() { return 1; }
                    @Override public boolean mayPlace(ItemStack stack) {
                        if (stack.isEmpty()) return false;
                        if (bot != null) return bot.isEquippableInSlot(stack, eqSlot);
                        return BotUtils.isArmorForSlot(stack, eqSlot)
                            || (eqSlot == EquipmentSlot.CHEST && BotUtils.isGlider(stack));
                    }
                });
            }
            this.addSlot(new Slot(botContainer, SLOT_MAINHAND, 110, 16));
            this.addSlot(new Slot(botContainer, SLOT_OFFHAND,  110, 34));
            // Four rows of nine cover container indices 6–41, so the creative backpack ends at
            // BACKPACK_END.
            for (int row = 0; row < 4; row++)
                for (int col = 0; col < 9; col++) {
                    int idx = BACKPACK_START + row * 9 + col;
                    this.addSlot(new Slot(botContainer, idx, 8 + col * 18, 56 + row * 18));
                }
            for (int row = 0; row < 3; row++)
                for (int col = 0; col < 9; col++)
                    this.addSlot(new Slot(playerInv, col + row * 9 + 9, 8 + col * 18, 140 + row * 18));
            for (int col = 0; col < 9; col++)
                this.addSlot(new Slot(playerInv, col, 8 + col * 18, 198));
        }
    }

    public boolean isSurvivalLayout() {
        return survivalLayout;
    }

    /** Exclusive end index of the backpack block (6…this). */
    private int effectiveBackpackEnd() {
        // Survival gives 41 (35 slots, 6–40, leaving out the hidden slot); creative gives 42 (36
        // slots).
        return survivalLayout ? 41 : BACKPACK_END;
    }

    @Nullable
    public LanrerexEntity getBot() {
        return bot;
    }

    public int getTargetEntityId() {
        // Like the other display getters, this prefers live bot values and uses the snapshot only
        // when no entity was resolved.
        return bot != null ? bot.getId() : targetEntityId;
    }

    public String getDisplayNameText() {
        return bot != null ? bot.getName().getString() : remoteName;
    }

    public int getDisplayLevel() {
        return bot != null ? bot.getBotLevel() : remoteLevel;
    }

    public String getDisplayRole() {
        return bot != null ? bot.getSquadRole().name() : remoteRole;
    }

    public int getDisplayHp() {
        // Health is rounded up, so 19.2 shows as 20.
        return bot != null ? (int) Math.ceil(bot.getHealth()) : remoteHp;
    }

    public int getDisplayMaxHp() {
        return bot != null ? (int) Math.ceil(bot.getMaxHealth()) : remoteMaxHp;
    }

    public int getDisplayArmor() {
        return bot != null ? bot.getArmorValue() : remoteArmor;
    }

    public int getDisplayFood() {
        return bot != null ? bot.getFood() : remoteFood;
    }

    public boolean isDisplaySharedCoop() {
        return bot != null ? bot.isSharedCoop() : remoteSharedCoop;
    }

    @Override
    public void slotsChanged(Container container) {
        super.slotsChanged(container);
        // Only the survival layout has a crafting grid, so other container changes never trigger
        // recipe lookup.
        if (survivalLayout && container == craftSlots) {
            updateCraftingResult(this, viewerPlayer.level(), viewerPlayer, craftSlots, resultSlots);
        }
    }

    private static void updateCraftingResult(
        AbstractContainerMenu menu,
        Level level,
        Player player,
        CraftingContainer craftSlots,
        ResultContainer resultSlots
    ) {
        // The result is computed only on the server for a ServerPlayer. The client receives it
        // through the packet sent below.
        if (level.isClientSide()) return;
        if (!(player instanceof ServerPlayer sp)) return;
        if (level.getServer() == null) return;
        ItemStack result = ItemStack.EMPTY;
        CraftingInput craftInput = craftSlots.asCraftInput();
        Optional<RecipeHolder<CraftingRecipe>> opt = level.getServer().getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, craftInput, level);
        if (opt.isPresent()) {
            RecipeHolder<CraftingRecipe> recipe = opt.get();
            // The result stays empty unless the result container accepts the recipe for this
            // player and the assembled item is enabled in this level.
            if (resultSlots.setRecipeUsed(sp, recipe)) {
                ItemStack assembled = recipe.value().assemble(craftInput);
                if (assembled.isItemEnabled(level.enabledFeatures())) {
                    result = assembled;
                }
            }
        }
        // The result is written even when it is EMPTY, which clears a stale output after the grid
        // changes.
        resultSlots.setItem(0, result);
        // Recording the remote copy stops broadcastChanges from resending this slot, because the
        // packet below already carries it.
        menu.setRemoteSlot(CRAFT_RESULT_SLOT, result);
        // Sending directly with a fresh state id makes the client show the result at once.
        sp.connection.send(new ClientboundContainerSetSlotPacket(menu.containerId, menu.incrementStateId(), CRAFT_RESULT_SLOT, result));
    }

    @Override
    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        // A double-click collect never pulls from the crafting output, so gathering a stack cannot
        // craft items.
        return slot.container != resultSlots && super.canTakeItemForPickAll(stack, slot);
    }

    // ── Populate menu slots from bot data ─────────────────────
    private void populateFromBot(LanrerexEntity entity) {
        // The try/finally makes sure the guard is cleared even if reading the entity throws.
        suppressSync = true;
        try {
            // All 42 slots are cleared, including hidden slot 41 in survival, so stale stacks from
            // an earlier read cannot remain.
            for (int i = 0; i < BACKPACK_END; i++)
                botContainer.setItem(i, ItemStack.EMPTY);

            // Mutable copy of bot stacks: each equipped stack is subtracted from it, so only the rest
            // goes into the backpack.
            List<ItemStack> pool = new ArrayList<>();
            // The pool is built from copies, so shrinking it never changes the bot's real stacks.
            for (ItemStack s : entity.getBotInventory())
                if (!s.isEmpty())
                    pool.add(s.copy());

            for (int eqIndex = 0; eqIndex < EQUIP_ORDER.length; eqIndex++) {
                EquipmentSlot eq = EQUIP_ORDER[eqIndex];
                ItemStack equipped = entity.getItemBySlot(eq);
                // While the temporary glider is worn, the chest slot shows the stashed chestplate,
                // and only if a matching stack is in the pool. The glider itself never appears.
                if (eq == EquipmentSlot.CHEST && MobilityFormationEngine.isTempWingmanElytra(equipped)) {
                    ItemStack stashed = entity.getMobilityEngine().peekStashedChestplate(entity);
                    if (!stashed.isEmpty() && subtractFromPool(pool, stashed)) {
                        botContainer.setItem(eqIndex, stashed.copy());
                    }
                    continue;
                }
                if (equipped.isEmpty()) continue;
                // An equipped item is shown only if it matches pool stacks; those units are then
                // removed, so it is not shown twice. For example, a worn iron sword plus a pool of
                // [iron sword, 64 arrows] gives main hand = sword and slot 6 = 64 arrows.
                if (subtractFromPool(pool, equipped)) {
                    botContainer.setItem(eqIndex, equipped.copy());
                }
            }

            // Leftovers fill backpack slots in pool order. In survival the empty main hand takes
            // one more stack; any further overflow is dropped at the bot.
            int bpEnd = effectiveBackpackEnd();
            int slotIdx = BACKPACK_START;
            for (ItemStack rem : pool) {
                if (rem.isEmpty()) continue;
                if (slotIdx < bpEnd)
                    botContainer.setItem(slotIdx++, rem);
                else if (survivalLayout && botContainer.getItem(SLOT_MAINHAND).isEmpty())
                    botContainer.setItem(SLOT_MAINHAND, rem);
                else if (entity.level() instanceof ServerLevel sl) {
                    // What falls at the bot leaves its inventory, so a later re-read drops it no more.
                    subtractFromPool(entity.getBotInventory(), rem);
                    entity.spawnAtLocation(sl, rem);
                }
            }
        } finally {
            suppressSync = false;
        }
    }

    /** Removes up to {@code target.getCount()} identical units from the pool; returns whether any were removed. */
    private static boolean subtractFromPool(List<ItemStack> pool, ItemStack target) {
        // Units are taken from matching stacks in order until the target count is met. For
        // example, pool [5 stone, 3 stone] with target 6 stone ends as [2 stone].
        int toRemove = target.getCount();
        boolean matchedAny = false;
        for (int i = 0; i < pool.size() && toRemove > 0; i++) {
            ItemStack candidate = pool.get(i);
            // Matching needs the same item and the same components; count is ignored.
            if (candidate.isEmpty() || !ItemStack.isSameItemSameComponents(candidate, target)) continue;
            matchedAny = true;
            int sub = Math.min(toRemove, candidate.getCount());
            candidate.shrink(sub);
            toRemove -= sub;
            if (candidate.isEmpty()) {
                pool.remove(i);
                // The step back re-checks the element that shifted into index i after the removal.
                i--;
            }
        }
        // This is true even for a partial match: target 6 against a pool holding 4 removes 4 and
        // still returns true.
        return matchedAny;
    }

    // ── Item change hooks ─────────────────────────────────────
    private void onBotContainerChanged(Container c) {
        // The entity is only written on the server, and never while a bulk write has suppressSync
        // set.
        if (!suppressSync && bot != null && !bot.level().isClientSide())
            syncToBot();
    }

    /** True while pushing menu slots into {@link LanrerexEntity}. */
    public boolean isSyncingToBot() {
        return syncingToBot;
    }

    /** Re-read entity equipment + inventory into slots. */
    public void refreshFromBot() {
        // Nothing happens on the client, without a bot, or after the bot left the world; otherwise
        // it re-reads and sends the slot changes.
        if (bot == null || bot.level().isClientSide() || bot.isRemoved()) return;
        populateFromBot(bot);
        broadcastChanges();
    }

    /**
     * Server-side: merge a single stack from another container into this menu's
     * bot {@link #botContainer} slots and sync to the entity; leftovers are dropped at the bot.
     * Does nothing on the client or without a bot.
     */
    public void insertExternalStack(ItemStack incoming) {
        if (incoming == null || incoming.isEmpty() || bot == null || bot.level().isClientSide()) {
            return;
        }
        // The caller's stack is copied, so it is never shrunk.
        ItemStack rem = incoming.copy();
        int bpEnd = effectiveBackpackEnd();
        suppressSync = true;
        try {
            // In survival the order is: top up the main hand, then top up partial backpack stacks,
            // then fill empty backpack slots, then use an empty main hand.
            if (survivalLayout && !rem.isEmpty()) {
                ItemStack mh = botContainer.getItem(SLOT_MAINHAND);
                if (!mh.isEmpty() && ItemStack.isSameItemSameComponents(mh, rem)
                        && mh.getCount() < mh.getMaxStackSize()) {
                    int tr = Math.min(mh.getMaxStackSize() - mh.getCount(), rem.getCount());
                    mh.grow(tr);
                    rem.shrink(tr);
                    botContainer.setItem(SLOT_MAINHAND, mh);
                }
            }
            // Example: 40 cobblestone arriving at a slot holding 50 (max 64) moves 14 into it; the
            // remaining 26 go to the first empty slot in the next loop.
            for (int i = BACKPACK_START; i < bpEnd && !rem.isEmpty(); i++) {
                ItemStack cur = botContainer.getItem(i);
                if (!cur.isEmpty() && ItemStack.isSameItemSameComponents(cur, rem)
                        && cur.getCount() < cur.getMaxStackSize()) {
                    int tr = Math.min(cur.getMaxStackSize() - cur.getCount(), rem.getCount());
                    cur.grow(tr);
                    rem.shrink(tr);
                    botContainer.setItem(i, cur);
                }
            }
            for (int i = BACKPACK_START; i < bpEnd && !rem.isEmpty(); i++) {
                if (botContainer.getItem(i).isEmpty()) {
                    ItemStack put = rem.copy();
                    // Each empty slot takes at most one max-size stack, so a count above the stack
                    // limit spreads across several slots.
                    int take = Math.min(put.getMaxStackSize(), rem.getCount());
                    put.setCount(take);
                    rem.shrink(take);
                    botContainer.setItem(i, put);
                }
            }
            if (survivalLayout && !rem.isEmpty() && botContainer.getItem(SLOT_MAINHAND).isEmpty()) {
                ItemStack put = rem.copy();
                int take = Math.min(put.getMaxStackSize(), rem.getCount());
                put.setCount(take);
                rem.shrink(take);
                botContainer.setItem(SLOT_MAINHAND, put);
            }
        } finally {
            suppressSync = false;
        }
        // One sync after all writes replaces the per-slot syncs that suppressSync held back.
        syncToBot();
        // Whatever no slot could take is dropped at the bot's position.
        if (!rem.isEmpty() && bot.level() instanceof ServerLevel sl) {
            bot.spawnAtLocation(sl, rem);
        }
        broadcastChanges();
    }

    public void syncToBot() {
        if (bot == null || bot.level().isClientSide()) return;
        if (bot.isRemoved()) return;
        syncingToBot = true;
        try {
            // Equipped slots: an empty slot clears the equipment. While the temporary glider is worn,
            // the chest slot updates the stashed chestplate instead.
            for (int i = 0; i < EQUIP_ORDER.length; i++) {
                EquipmentSlot eq = EQUIP_ORDER[i];
                if (eq == EquipmentSlot.CHEST && MobilityFormationEngine.isTempWingmanElytra(
                        bot.getItemBySlot(EquipmentSlot.CHEST))) {
                    bot.getMobilityEngine().updateStashedChestplate(bot, botContainer.getItem(i));
                    continue;
                }
                ItemStack read = botContainer.getItem(i);
                // A copy is equipped, so later edits to the menu stack do not alter the worn item.
                bot.setItemSlot(eq, read.copy());
            }
            // The inventory is rebuilt from scratch, and equipped items are added back into it.
            // This matches populateFromBot, which expects equipped stacks to be in the bot
            // inventory and subtracts them.
            bot.getBotInventory().clear();
            // Copies keep the menu's stacks separate from the bot's inventory.
            for (int i = 0; i < EQUIP_ORDER.length; i++) {
                ItemStack read = botContainer.getItem(i);
                // The temporary glider is never added to the inventory, even if it sits in a slot.
                if (!read.isEmpty() && !MobilityFormationEngine.isTempWingmanElytra(read)) {
                    bot.addToInventory(read.copy());
                }
            }
            // In survival, hidden slot 41 lies outside this range and is never pushed to the bot.
            int bpEnd = effectiveBackpackEnd();
            for (int i = BACKPACK_START; i < bpEnd; i++) {
                ItemStack s = botContainer.getItem(i);
                if (!s.isEmpty() && !MobilityFormationEngine.isTempWingmanElytra(s)) {
                    bot.addToInventory(s.copy());
                }
            }
        } finally {
            syncingToBot = false;
        }
    }

    /**
     * Merge duplicate backpack stacks (same item + components) and sort by registry id.
     */
    public void sortBackpack() {
        // Runs only on the server with a bot.
        if (bot == null || bot.level().isClientSide()) return;
        int bpEnd = effectiveBackpackEnd();
        suppressSync = true;
        try {
            List<ItemStack> merged = new ArrayList<>();
            // Each stack is taken out of its slot and merged into earlier collected stacks of the
            // same item and components that still have room.
            for (int i = BACKPACK_START; i < bpEnd; i++) {
                ItemStack s = botContainer.getItem(i);
                botContainer.setItem(i, ItemStack.EMPTY);
                if (s.isEmpty()) continue;
                ItemStack copy = s.copy();
                for (ItemStack ex : merged) {
                    if (ItemStack.isSameItemSameComponents(ex, copy) && ex.getCount() < ex.getMaxStackSize()) {
                        int tr = Math.min(ex.getMaxStackSize() - ex.getCount(), copy.getCount());
                        ex.grow(tr);
                        copy.shrink(tr);
                        if (copy.isEmpty()) break;
                    }
                }
                if (!copy.isEmpty()) {
                    merged.add(copy);
                }
            }
            // Sorting is by registry id string, then by larger count first. Example: [12 dirt, 60
            // cobblestone, 30 dirt] merges to [42 dirt, 60 cobblestone] and is written back as
            // slot 6 = 60 cobblestone, slot 7 = 42 dirt.
            merged.sort(Comparator
                    .comparing((ItemStack stack) -> String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem())))
                    .thenComparing(Comparator.comparingInt(ItemStack::getCount).reversed()));
            // Slots past the merged list stay empty, because they were cleared during collection.
            for (int i = 0; i < merged.size() && BACKPACK_START + i < bpEnd; i++) {
                botContainer.setItem(BACKPACK_START + i, merged.get(i));
            }
        } finally {
            suppressSync = false;
        }
        // As with insertion, the bot gets one sync after all writes, then viewers get the changes.
        syncToBot();
        broadcastChanges();
        bot.playSound(SoundEvents.BUNDLE_INSERT, 0.9f, 1.15f);
    }

    /**
     * Pushes the slots to the bot, lets it equip its best armour, offhand and weapon, then re-reads the slots.
     */
    public void autoEquipBest() {
        if (bot == null || bot.level().isClientSide()) return;
        // The menu's edits must reach the bot before it picks gear; otherwise it would choose from
        // stale equipment.
        syncToBot();
        bot.syncArmorAndOffhand();
        bot.equipBestWeapon();
        // The bot's new choices are re-read into the slots so the menu shows what it now wears.
        populateFromBot(bot);
        broadcastChanges();
        bot.playSound(SoundEvents.ARMOR_EQUIP_DIAMOND.value(), 1f, 1.05f);
    }

    /**
     * Stores the bot's surplus stacks in a nearby shared Base Chest and tells the owner the result.
     */
    public void depositSurplusToBaseChest() {
        // Needs a bot in a server level; the level is also what the squad deposit uses.
        if (!(bot != null && bot.level() instanceof ServerLevel sl)) return;
        syncToBot();
        // The returned count of stored stacks drives both the sound and which message the owner
        // gets.
        int count = SquadCoordinator.depositSurplusToSharedBase(sl, bot);
        // The menu is re-read because the deposit changed the bot's inventory outside this menu.
        populateFromBot(bot);
        broadcastChanges();
        if (count > 0) {
            bot.playSound(SoundEvents.CHEST_CLOSE, 0.9f, 1f);
            bot.msgOwner("Stored " + count + " stack(s) into Base Chest!");
        } else {
            bot.msgOwner("No nearby Base Chest found (or no surplus stacks to store).");
        }
    }

    // ── Shift-click fast move ─────────────────────────────────
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Out-of-range or empty slots move nothing; EMPTY tells the caller to stop.
        if (index < 0 || index >= this.slots.size()) return ItemStack.EMPTY;
        Slot slot = this.slots.get(index);
        if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;
        ItemStack raw = slot.getItem();
        ItemStack result = raw.copy();
        int bpEnd = effectiveBackpackEnd();

        // Crafted output goes to the player's inventory, filling from the hotbar end first, and
        // then to the bot backpack. onQuickCraft then applies the vanilla crafted-item handling
        // for the moved amount.
        if (survivalLayout && index == CRAFT_RESULT_SLOT) {
            if (!this.moveItemStackTo(raw, PLAYER_INV_START, PLAYER_HOTBAR_END, true)
                    && !this.moveItemStackTo(raw, BACKPACK_START, bpEnd, false)) return ItemStack.EMPTY;
            slot.onQuickCraft(raw, result);
        } else if (survivalLayout && index >= CRAFT_INPUT_START && index < CRAFT_INPUT_END) {
            // Grid inputs go back to the player first, then to the backpack.
            if (!this.moveItemStackTo(raw, PLAYER_INV_START, PLAYER_HOTBAR_END, false)
                    && !this.moveItemStackTo(raw, BACKPACK_START, bpEnd, false)) return ItemStack.EMPTY;
        } else if (index >= PLAYER_INV_START) {
            // From the player's slots, the order is: first empty accepting armor slot, then
            // offhand for a shield or totem, then main hand for a tool, weapon, trident, bow or
            // crossbow, then backpack. Each equipment slot receives a single item.
            boolean placed = false;
            for (int eqIdx = 0; eqIdx < 4; eqIdx++) {
                Slot eqSlot = this.slots.get(eqIdx);
                if (eqSlot.mayPlace(raw) && !eqSlot.hasItem()) {
                    ItemStack single = raw.split(1); eqSlot.set(single); placed = true; break;
                }
            }
            // A shield or totem reaches the offhand only if no armor slot took it first and the
            // offhand is empty.
            if (!placed && (raw.getItem() instanceof ShieldItem || raw.is(Items.TOTEM_OF_UNDYING))
                    && !this.slots.get(SLOT_OFFHAND).hasItem()) {
                this.slots.get(SLOT_OFFHAND).set(raw.split(1)); placed = true;
            }
            if (!placed && (BotUtils.isTieredToolOrWeapon(raw)
                    || raw.getItem() instanceof TridentItem || raw.getItem() instanceof BowItem
                    || raw.getItem() instanceof CrossbowItem)
                    && !this.slots.get(SLOT_MAINHAND).hasItem()) {
                this.slots.get(SLOT_MAINHAND).set(raw.split(1)); placed = true;
            }
            if (!placed && !raw.isEmpty()) {
                // Items that no equipment slot took go to the backpack.
                boolean movedToBp = moveItemStackTo(raw, BACKPACK_START, bpEnd, false);
                if (!raw.isEmpty() && survivalLayout) {
                    // In survival the range 4 to 5 covers only the main-hand slot, which acts as
                    // the extra hotbar cell.
                    movedToBp |= moveItemStackTo(raw, SLOT_MAINHAND, SLOT_OFFHAND, false);
                }
                // If no slot took anything, EMPTY is returned and the source slot is left as it
                // was.
                if (!movedToBp && !placed) return ItemStack.EMPTY;
            }
        } else {
            // From any bot slot, items go to the player's inventory, filling from the hotbar end
            // first.
            if (!this.moveItemStackTo(raw, PLAYER_INV_START, PLAYER_HOTBAR_END, true)) return ItemStack.EMPTY;
        }

        if (raw.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        // An unchanged count means nothing moved, so EMPTY is returned and the loop stops.
        if (raw.getCount() == result.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, raw);
        if (index == CRAFT_RESULT_SLOT) player.drop(raw, false);
        // The bot container state after the move is passed to the bot through the same guarded
        // hook used for normal edits.
        onBotContainerChanged(this.botContainer);
        return result;
    }

    @Override
    public boolean stillValid(Player player) {
        // A menu without a resolved bot is never valid, nor is one whose bot is dead, removed or
        // in another level.
        if (bot == null) return false;
        if (!bot.isAlive() || bot.isRemoved() || bot.level() != player.level()) return false;
        double distSqr = player.distanceToSqr(bot);
        // For an unowned bot, the check is distance only: within 18 blocks (324 squared). An owned
        // bot requires the player to be trusted, and the policy then gets the distance as well.
        boolean trustedOrNearbyUnowned = bot.getOwnerUUID() == null
                ? distSqr <= 18.0 * 18.0
                : bot.isTrustedBy(player);
        return CompanionAccessPolicy.canOpenInventory(
                bot.isSurvivalPlayerMode() || survivalLayout,
                player.isCreative(),
                player.isSpectator(),
                trustedOrNearbyUnowned,
                distSqr
        );
    }

    @Override
    public void removed(net.minecraft.world.entity.player.Player player) {
        super.removed(player);
        // Items left in the crafting grid are returned to the player, since the grid is not stored
        // anywhere.
        this.clearContainer(player, this.craftSlots);
        if (bot != null && !player.level().isClientSide()) {
            // Only sync while the bot is still in the world.
            if (!bot.isRemoved()) {
                syncToBot();
            }
            bot.detachActiveInventoryMenu(player, this);
        }
    }
}
