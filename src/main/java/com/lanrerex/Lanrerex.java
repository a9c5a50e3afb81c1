/*
 * Registers the mod's content at startup: an entity type with its default attributes, a menu type
 * whose opening data is decoded by a network payload codec, two items, a dispenser behaviour for
 * the spawn egg, and a creative tab. Each registered object is stored in a static RegistryHolder,
 * so other code reaches it through get(), which throws until onInitialize has bound it. The
 * resource keys come from the holders' ids when the class loads, before any registration runs. Tab
 * contents read the holders lazily, after binding, and the method ends by hooking up networking,
 * events and commands.
 */
package com.lanrerex;

import com.lanrerex.command.LanrerexCommand;
import com.lanrerex.entity.LanrerexEntity;
import com.lanrerex.event.RoamerEvents;
import com.lanrerex.inventory.BotInventoryMenu;
import com.lanrerex.item.CommanderWandItem;
import com.lanrerex.network.LanrerexNetwork;

import java.util.Objects;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab;
import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTabOutput;
import net.fabricmc.fabric.api.menu.v1.ExtendedMenuType;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.DispenserBlock;

public class Lanrerex implements ModInitializer {
    public static final String MOD_ID = "lanrerex";

    // Holds a registry entry that is bound once registration has run
    public static final class RegistryHolder<T> {
    private final Identifier id;
        /**
         * Volatile so that a value bound during initialization is seen by threads that call get()
         * later.
         */
        private volatile T value;

        /**
         * Private, so only this class creates holders, and every id is placed in the MOD_ID
         * namespace.
         */
        private RegistryHolder(String path) {
            this.id = Identifier.fromNamespaceAndPath(MOD_ID, path);
        }

    public Identifier getId() {
            return this.id;
        }

        public T get() {
            // Reads the field once, so the null check and the return see the same value.
            T current = value;
            if (current == null) {
                throw new IllegalStateException("Registry entry not initialized yet: " + id);
            }
            return current;
        }

        /**
         * Package-private and rejects null; a second call would replace the stored value.
         */
        void bind(T registered) {
            this.value = Objects.requireNonNull(registered);
        }
    }

    public static final RegistryHolder<EntityType<LanrerexEntity>> ROAMER = new RegistryHolder<>("lanrerex_bot");
    public static final RegistryHolder<MenuType<BotInventoryMenu>> BOT_INVENTORY_MENU = new RegistryHolder<>("bot_inventory");
    public static final RegistryHolder<Item> COMMANDER_WAND = new RegistryHolder<>("commander_wand");
    public static final RegistryHolder<Item> LANREREX_SPAWN_EGG = new RegistryHolder<>("lanrerex_spawn_egg");
    public static final RegistryHolder<CreativeModeTab> LANREREX_TAB = new RegistryHolder<>("lanrerex_tab");

    /**
     * Derived from the holder ids, so the keys passed to the builders match the identifiers used
     * in the Registry.register calls below.
     */
    public static final net.minecraft.resources.ResourceKey<net.minecraft.world.entity.EntityType<?>> ROAMER_KEY = net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.ENTITY_TYPE, ROAMER.getId());
    public static final net.minecraft.resources.ResourceKey<net.minecraft.world.item.Item> COMMANDER_WAND_KEY = net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.ITEM, COMMANDER_WAND.getId());
    public static final net.minecraft.resources.ResourceKey<net.minecraft.world.item.Item> LANREREX_SPAWN_EGG_KEY = net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.ITEM, LANREREX_SPAWN_EGG.getId());

    @Override
    public void onInitialize() {
        // --- 1. ENTITY REGISTRATION ---
    EntityType<LanrerexEntity> roamerType = Registry.register(BuiltInRegistries.ENTITY_TYPE, ROAMER.getId(),
        EntityType.Builder.of(LanrerexEntity::new, MobCategory.MISC)
            .sized(0.6f, 1.8f)
            .eyeHeight(1.62f)
            .clientTrackingRange(64)
            .updateInterval(2)
            .build(ROAMER_KEY)
    );
        // Bound right after registration; the creative tab lambdas and other classes read the type
        // through ROAMER.get().
        ROAMER.bind(roamerType);

        // Default attributes are registered for this exact type object.
        FabricDefaultAttributeRegistry.register(roamerType, LanrerexEntity.createAttributes());

        // --- 2. MENU REGISTRATION ---
        MenuType<BotInventoryMenu> menuType = Registry.register(BuiltInRegistries.MENU, BOT_INVENTORY_MENU.getId(),
                new ExtendedMenuType<>((syncId, inv, data) -> new BotInventoryMenu(syncId, inv, data), LanrerexNetwork.OpenBotInvPayload.STREAM_CODEC));
        BOT_INVENTORY_MENU.bind(menuType);

        // --- 3. ITEMS REGISTRATION ---
    Item wandItem = Registry.register(BuiltInRegistries.ITEM, COMMANDER_WAND.getId(),
        new CommanderWandItem(new Item.Properties().setId(COMMANDER_WAND_KEY).stacksTo(1).rarity(net.minecraft.world.item.Rarity.EPIC).fireResistant()));
        COMMANDER_WAND.bind(wandItem);

    // The egg is tied to the local roamerType rather than the holder.
    Item spawnEggItem = Registry.register(BuiltInRegistries.ITEM, LANREREX_SPAWN_EGG.getId(),
        new net.minecraft.world.item.SpawnEggItem(new Item.Properties().setId(LANREREX_SPAWN_EGG_KEY).spawnEgg(roamerType)));
        LANREREX_SPAWN_EGG.bind(spawnEggItem);

        // Spawns the egg's entity in the block in front of the dispenser. The first boolean flag
        // is true unless the dispenser faces up.
        DispenserBlock.registerBehavior(spawnEggItem, new net.minecraft.core.dispenser.DefaultDispenseItemBehavior() {
            @Override
            public net.minecraft.world.item.ItemStack execute(net.minecraft.core.dispenser.BlockSource source, net.minecraft.world.item.ItemStack stack) {
                Direction dir = source.state().getValue(net.minecraft.world.level.block.DispenserBlock.FACING);
                EntityType<?> entityType = net.minecraft.world.item.SpawnEggItem.getType(stack);
                // A stack that yields no entity type is handed back untouched and nothing is
                // consumed.
                if (entityType == null) return stack;
                try {
                    entityType.spawn(
                            source.level(),
                            stack,
                            null,
        source.pos().relative(dir),
        net.minecraft.world.entity.EntitySpawnReason.DISPENSER,
                            dir != Direction.UP,
                            false
                    );
                } catch (Exception e) {
                    // If spawning throws, an empty stack is returned, and both the shrink and the
                    // game event are skipped.
                    return net.minecraft.world.item.ItemStack.EMPTY;
                }
                // One egg is consumed only after spawn returns without throwing.
                stack.shrink(1);
        source.level().gameEvent(null, net.minecraft.world.level.gameevent.GameEvent.ENTITY_PLACE, source.pos());
                return stack;
            }
        });

        // --- 4. TAB REGISTRATION ---
    CreativeModeTab tab = Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, LANREREX_TAB.getId(),                FabricCreativeModeTab.builder()
            .title(Component.translatable("itemGroup.lanrerex"))
            .icon(() -> new ItemStack(COMMANDER_WAND.get()))
            .displayItems((params, output) -> {
                // Runs when the tab's contents are built, which happens after both item holders
                // are bound.
                output.accept(COMMANDER_WAND.get());
                output.accept(LANREREX_SPAWN_EGG.get());
            }).build());
        LANREREX_TAB.bind(tab);

        // Also lists the wand in the vanilla tools tab and the egg in the spawn-egg tab, so each
        // item shows up in two tabs.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.TOOLS_AND_UTILITIES)
                .register((FabricCreativeModeTabOutput output) -> {
                    output.accept(COMMANDER_WAND.get());
                });

        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.SPAWN_EGGS)
                .register((FabricCreativeModeTabOutput output) -> {
                    output.accept(LANREREX_SPAWN_EGG.get());
                });

        LanrerexNetwork.register();
        RoamerEvents.register();
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> LanrerexCommand.register(dispatcher));
    }
}
