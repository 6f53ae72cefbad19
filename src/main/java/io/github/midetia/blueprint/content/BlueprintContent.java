/*
 * Declares every block, item, data component, menu type, block entity type and entity type of the
 * mod under the "mod_blueprint" namespace through six NeoForge deferred registers. Each static
 * field holds only a deferred reference; the object behind it is built by its factory lambda when
 * the matching registry event fires, so calling get() on a holder works only after that. register
 * must be called with the mod event bus for any entry here to be created. Block entity types look
 * up their blocks inside their factories, so they rely on blocks already being registered.
 */
package io.github.midetia.blueprint.content;

import io.github.midetia.blueprint.content.block.BlueprintWorkbenchBlock;
import io.github.midetia.blueprint.content.block.BuildingChestBlock;
import io.github.midetia.blueprint.content.block.MasterConstructionTableBlock;
import io.github.midetia.blueprint.content.block.entity.BlueprintWorkbenchBlockEntity;
import io.github.midetia.blueprint.content.block.entity.BuildingChestBlockEntity;
import io.github.midetia.blueprint.content.block.entity.MasterConstructionTableBlockEntity;
import io.github.midetia.blueprint.content.entity.BlueprintSnapshotEntity;
import io.github.midetia.blueprint.content.item.BlueprintAxeItem;
import io.github.midetia.blueprint.content.item.BlueprintBookItem;
import io.github.midetia.blueprint.content.item.BlueprintItem;
import io.github.midetia.blueprint.data.component.BlueprintBookReference;
import io.github.midetia.blueprint.data.component.BlueprintReference;
import io.github.midetia.blueprint.menu.BlueprintWorkbenchMenu;
import io.github.midetia.blueprint.menu.ConstructionTableMenu;
import io.github.midetia.blueprint.menu.MasterConstructionTableMenu;
import io.github.midetia.blueprint.projection.entity.ProjectionAnchorEntity;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Centralized registry owner for every Blueprint content registration. */
public final class BlueprintContent {

    /**
     * All six registers share one namespace, so every id below resolves as mod_blueprint:<name>. A
     * block, its block item and its block entity reuse one name, which pairs ids such as
     * mod_blueprint:building_chest across registries.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("mod_blueprint");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("mod_blueprint");
    public static final DeferredRegister.DataComponents DATA_COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "mod_blueprint");
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "mod_blueprint");
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "mod_blueprint");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "mod_blueprint");

    /**
     * Item component that points at a blueprint. The codec keeps it in saved item data, the stream
     * codec sends it to clients, and cacheEncoding caches the encoded form instead of encoding it
     * again each time.
     */
    public static final Supplier<DataComponentType<BlueprintReference>> BLUEPRINT_REFERENCE =
            DATA_COMPONENTS.registerComponentType(
                    "blueprint_reference",
                    builder -> builder.persistent(BlueprintReference.CODEC)
                            .networkSynchronized(BlueprintReference.STREAM_CODEC)
                            .cacheEncoding());
    /**
     * Built the same way as BLUEPRINT_REFERENCE, but with the codec pair of the book item's
     * component.
     */
    public static final Supplier<DataComponentType<BlueprintBookReference>> BLUEPRINT_BOOK_REFERENCE =
            DATA_COMPONENTS.registerComponentType(
                    "blueprint_book_reference",
                    builder -> builder.persistent(BlueprintBookReference.CODEC)
                            .networkSynchronized(BlueprintBookReference.STREAM_CODEC)
                            .cacheEncoding());

    /**
     * Copies every property of the vanilla crafting table, then stamps the id handed to the
     * factory into the properties as a block key, so the block carries its own registry key when
     * it is constructed.
     */
    public static final DeferredBlock<BlueprintWorkbenchBlock> BLUEPRINT_WORKBENCH =
            BLOCKS.register(
                    "blueprint_workbench",
                    id -> new BlueprintWorkbenchBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.CRAFTING_TABLE)
                            .setId(ResourceKey.create(Registries.BLOCK, id))));
    /**
     * Block item registered under the block's own name; it places BLUEPRINT_WORKBENCH and is the
     * form the creative tab lists.
     */
    public static final DeferredItem<BlockItem> BLUEPRINT_WORKBENCH_ITEM =
            ITEMS.registerSimpleBlockItem("blueprint_workbench", BLUEPRINT_WORKBENCH);

    /**
     * Takes the vanilla chest's properties, in the same way the workbench takes the crafting
     * table's.
     */
    public static final DeferredBlock<BuildingChestBlock> BUILDING_CHEST =
            BLOCKS.register(
                    "building_chest",
                    id -> new BuildingChestBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.CHEST)
                            .setId(ResourceKey.create(Registries.BLOCK, id))));
    public static final DeferredItem<BlockItem> BUILDING_CHEST_ITEM =
            ITEMS.registerSimpleBlockItem("building_chest", BUILDING_CHEST);

    /**
     * The factory calls BUILDING_CHEST.get() only when the block entity registry is filled, after
     * the block exists; a get() outside the lambda would run while the block holder is still
     * unbound. The set names the only block that may host this block entity.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BuildingChestBlockEntity>>
            BUILDING_CHEST_BLOCK_ENTITY =
                    BLOCK_ENTITIES.register(
                            "building_chest",
                            () -> new BlockEntityType<>(
                                    BuildingChestBlockEntity::new,
                                    Set.of(BUILDING_CHEST.get())));

    /**
     * Same deferred lookup as the chest's block entity type, bound only to the workbench block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BlueprintWorkbenchBlockEntity>>
            BLUEPRINT_WORKBENCH_BLOCK_ENTITY =
                    BLOCK_ENTITIES.register(
                            "blueprint_workbench",
                            () -> new BlockEntityType<>(
                                    BlueprintWorkbenchBlockEntity::new,
                                    Set.of(BLUEPRINT_WORKBENCH.get())));

    /**
     * The blueprint, axe and book items are each limited to one item per stack, and setId gives
     * each item its registry key, as it does for the blocks.
     */
    public static final DeferredHolder<Item, BlueprintItem> BLUEPRINT =
            ITEMS.register(
                    "blueprint",
                    id -> new BlueprintItem(new Item.Properties()
                            .setId(ResourceKey.create(Registries.ITEM, id))
                            .stacksTo(1)));

    public static final DeferredHolder<Item, BlueprintAxeItem> BLUEPRINT_AXE =
            ITEMS.register(
                    "blueprint_axe",
                    id -> new BlueprintAxeItem(new Item.Properties()
                            .setId(ResourceKey.create(Registries.ITEM, id))
                            .stacksTo(1)));

    public static final DeferredHolder<Item, BlueprintBookItem> BLUEPRINT_BOOK =
            ITEMS.register(
                    "blueprint_book",
                    id -> new BlueprintBookItem(new Item.Properties()
                            .setId(ResourceKey.create(Registries.ITEM, id))
                            .stacksTo(1)));
    /**
     * Registered under the building_chest id but builds a ConstructionTableMenu. The constructor
     * reference is the (containerId, inventory) factory the menu type uses to create the menu, and
     * DEFAULT_FLAGS keeps the menu available without experimental features.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<ConstructionTableMenu>> BUILDING_CHEST_MENU =
            MENUS.register(
                    "building_chest",
                    () -> new MenuType<>(ConstructionTableMenu::new, FeatureFlags.DEFAULT_FLAGS));

    /**
     * Copies the vanilla lectern's properties rather than a crafting table's or a chest's.
     */
    public static final DeferredBlock<MasterConstructionTableBlock> MASTER_CONSTRUCTION_TABLE =
            BLOCKS.register(
                    "master_construction_table",
                    id -> new MasterConstructionTableBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.LECTERN)
                            .setId(ResourceKey.create(Registries.BLOCK, id))));
    public static final DeferredItem<BlockItem> MASTER_CONSTRUCTION_TABLE_ITEM =
            ITEMS.registerSimpleBlockItem("master_construction_table", MASTER_CONSTRUCTION_TABLE);

    /**
     * Bound only to MASTER_CONSTRUCTION_TABLE; the block is looked up inside the factory for the
     * same ordering reason as the other block entity types.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MasterConstructionTableBlockEntity>>
            MASTER_CONSTRUCTION_TABLE_BLOCK_ENTITY =
                    BLOCK_ENTITIES.register(
                            "master_construction_table",
                            () -> new BlockEntityType<>(
                                    MasterConstructionTableBlockEntity::new,
                                    Set.of(MASTER_CONSTRUCTION_TABLE.get())));

    /**
     * Same menu-type setup as the others, built from MasterConstructionTableMenu's (containerId,
     * inventory) constructor.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<MasterConstructionTableMenu>>
            MASTER_CONSTRUCTION_TABLE_MENU =
                    MENUS.register(
                            "master_construction_table",
                            () -> new MenuType<>(MasterConstructionTableMenu::new, FeatureFlags.DEFAULT_FLAGS));

    public static final DeferredHolder<MenuType<?>, MenuType<BlueprintWorkbenchMenu>> BLUEPRINT_WORKBENCH_MENU =
            MENUS.register(
                    "blueprint_workbench",
                    () -> new MenuType<>(BlueprintWorkbenchMenu::new, FeatureFlags.DEFAULT_FLAGS));

    /**
     * Tiny 0.1 by 0.1 entity. noSave keeps it out of chunk saves, noSummon keeps the summon
     * command from creating it, and noLootTable gives it no drops. Clients track it within 16
     * chunks and get position updates every 20 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ProjectionAnchorEntity>> PROJECTION_ANCHOR =
            ENTITY_TYPES.register(
                    "projection_anchor",
                    id -> EntityType.Builder.of(ProjectionAnchorEntity::new, MobCategory.MISC)
                            .sized(0.1F, 0.1F)
                            .noSave()
                            .noSummon()
                            .noLootTable()
                            .clientTrackingRange(16)
                            .updateInterval(20)
                            .build(ResourceKey.create(Registries.ENTITY_TYPE, id)));

    /**
     * Same transient setup as PROJECTION_ANCHOR: not saved, not summonable, no loot table. Its
     * tracking range and update interval keep the builder's defaults.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BlueprintSnapshotEntity>> BLUEPRINT_SNAPSHOT_ENTITY =
            ENTITY_TYPES.register(
                    "blueprint_snapshot",
                    id -> EntityType.Builder.of(BlueprintSnapshotEntity::new, MobCategory.MISC)
                            .sized(0.1F, 0.1F)
                            .noSave()
                            .noSummon()
                            .noLootTable()
                            .build(ResourceKey.create(Registries.ENTITY_TYPE, id)));

    private BlueprintContent() {
    }

    /**
     * Attaches each deferred register to the mod event bus. It must run during mod construction,
     * before the registry events fire; otherwise none of the holders above are filled, and any
     * get() on them fails.
     */
    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        DATA_COMPONENTS.register(modEventBus);
        MENUS.register(modEventBus);
        BLOCK_ENTITIES.register(modEventBus);
        ENTITY_TYPES.register(modEventBus);
    }
}
