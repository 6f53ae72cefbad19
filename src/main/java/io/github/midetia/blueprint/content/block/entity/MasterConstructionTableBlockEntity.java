/*
 * Holds a master construction table's state: 108 material slots, which are its container, a
 * separate 54-slot blueprint container, per-axis region radii, and a working record. The working
 * record has a blueprint ID, an anchor, excavated positions as packed longs, and displaced
 * positions mapped to their prior block states. All of this is saved and loaded under named keys,
 * and the displaced map is stored as two parallel lists. On a server level it registers its
 * dimension and position with MasterTableRegistry when loaded, and unregisters when removed.
 * Breaking it ends build mode, drops the blueprints and cancels the projections it manages.
 */
package io.github.midetia.blueprint.content.block.entity;

import com.mojang.serialization.Codec;

import io.github.midetia.blueprint.construction.BuildModeService;
import io.github.midetia.blueprint.construction.MasterTableRegistry;
import io.github.midetia.blueprint.content.BlueprintContent;
import io.github.midetia.blueprint.data.projection.ProjectionInstance;
import io.github.midetia.blueprint.data.projection.ProjectionStore;
import io.github.midetia.blueprint.menu.MasterConstructionTableMenu;
import io.github.midetia.blueprint.projection.ProjectionService;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * マスター建設テーブルの状態。
 *
 * <p><b>ストレージ:</b></p>
 * <ul>
 *   <li>{@code materials}: 本体の材料インベントリ（108 スロット）。</li>
 *   <li>{@code blueprints}: 設計図コンテナ（54 スロット）。</li>
 * </ul>
 */
public class MasterConstructionTableBlockEntity extends BaseContainerBlockEntity {

    public static final int BLUEPRINT_SLOTS = 54;

    /** 本体の材料インベントリスロット数。 */
    public static final int MATERIAL_SLOTS = 108;
    /** 半径の下限。 */
    public static final int MIN_RADIUS = 4;
    /** 水平半径（X/Z）の上限。 */
    public static final int MAX_RADIUS = 500;
    /** 垂直半径の上限。 */
    public static final int MAX_VERTICAL_RADIUS = 512;
    public static final int DEFAULT_RADIUS = 8;
    public static final int DEFAULT_VERTICAL_RADIUS = 16;

    private final NonNullList<ItemStack> materials = NonNullList.withSize(MATERIAL_SLOTS, ItemStack.EMPTY);

    /**
     * Forwards every blueprint container change to the block entity, so blueprint edits mark the
     * table changed and are saved with it.
     */
    private final SimpleContainer blueprints = new SimpleContainer(BLUEPRINT_SLOTS) {
        @Override
        public void setChanged() {
            super.setChanged();
            MasterConstructionTableBlockEntity.this.setChanged();
        }
    };

    /**
     * The defaults 8, 16 and 8 give a region 17 blocks wide, 33 tall and 17 deep around the table.
     */
    private int radiusX = DEFAULT_RADIUS;
    private int radiusY = DEFAULT_VERTICAL_RADIUS;
    private int radiusZ = DEFAULT_RADIUS;

    /** 作業中の設計図 ID とその基準点。 */
    private UUID workingBlueprintId;
    private BlockPos workingAnchor;
    /** 作業中に掘削済みとなった位置。 */
    private final LongOpenHashSet workingExcavated = new LongOpenHashSet();
    /**
     * 作業中に置き換えられた位置と、置き換え前のブロック状態。
     * {@link #workingExcavated} と同じ位置表現。
     */
    private final Long2ObjectOpenHashMap<BlockState> workingDisplaced = new Long2ObjectOpenHashMap<>();

    public MasterConstructionTableBlockEntity(BlockPos pos, BlockState state) {
        super(BlueprintContent.MASTER_CONSTRUCTION_TABLE_BLOCK_ENTITY.get(), pos, state);
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return materials;
    }

    @Override
    protected void setItems(NonNullList<ItemStack> items) {
        // Copies into the fixed 108-slot list: shorter input is padded with empty stacks, and
        // entries past 108 are ignored.
        for (int i = 0; i < materials.size(); i++) {
            materials.set(i, i < items.size() ? items.get(i) : ItemStack.EMPTY);
        }
    }

    /** 設計図コンテナ（54 スロット）。 */
    public SimpleContainer blueprintContainer() {
        return blueprints;
    }

    public Optional<UUID> workingBlueprintId() {
        return Optional.ofNullable(workingBlueprintId);
    }

    /**
     * May be null, unlike workingBlueprintId, which is wrapped in an Optional.
     */
    public BlockPos workingAnchor() {
        return workingAnchor;
    }

    public void setWorkingBlueprint(UUID blueprintId, BlockPos anchor) {
        this.workingBlueprintId = blueprintId;
        // Passing null clears the anchor, and a non-null anchor is stored as an immutable copy.
        this.workingAnchor = anchor == null ? null : anchor.immutable();
        setChanged();
    }

    /**
     * Returns the live set, so changes made through it alter saved state without calling
     * setChanged.
     */
    public LongOpenHashSet workingExcavated() {
        return workingExcavated;
    }

    /**
     * Copies the entries, so the caller's set stays separate from the stored one.
     */
    public void setWorkingExcavated(LongOpenHashSet excavated) {
        workingExcavated.clear();
        workingExcavated.addAll(excavated);
        setChanged();
    }

    public Long2ObjectOpenHashMap<BlockState> workingDisplaced() {
        return workingDisplaced;
    }

    /**
     * Replaces the whole map by copying, and the caller's map is not kept.
     */
    public void setWorkingDisplaced(Long2ObjectOpenHashMap<BlockState> displaced) {
        workingDisplaced.clear();
        workingDisplaced.putAll(displaced);
        setChanged();
    }

    public int radiusX() {
        return radiusX;
    }

    public int radiusY() {
        return radiusY;
    }

    /** 位置がテーブル中心から X/Y/Z 各軸の半径以内にあるか。 */
    public boolean containsInRegion(BlockPos candidate) {
        BlockPos center = getBlockPos();
        // Bounds are inclusive. With the center at 0,64,0 and radii 8, 16, 8, the position 8,80,-8
        // is inside and 9,64,0 is outside.
        return Math.abs(candidate.getX() - center.getX()) <= radiusX
                && Math.abs(candidate.getY() - center.getY()) <= radiusY
                && Math.abs(candidate.getZ() - center.getZ()) <= radiusZ;
    }

    public int radiusZ() {
        return radiusZ;
    }

    /**
     * X/Y/Z の半径を設定する。各々 {@link #MIN_RADIUS}～{@link #MAX_RADIUS}（Y は {@link #MAX_VERTICAL_RADIUS}）に
     * 丸める。
     */
    public void setRegion(int radiusX, int radiusY, int radiusZ) {
        // For example, setRegion(2, 600, 700) stores 4, 512 and 500.
        this.radiusX = Mth.clamp(radiusX, MIN_RADIUS, MAX_RADIUS);
        this.radiusY = Mth.clamp(radiusY, MIN_RADIUS, MAX_VERTICAL_RADIUS);
        this.radiusZ = Mth.clamp(radiusZ, MIN_RADIUS, MAX_RADIUS);
        setChanged();
    }

    @Override
    public int getContainerSize() {
        return MATERIAL_SLOTS; // 材料インベントリのみ。設計図は別コンテナ
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        ContainerHelper.loadAllItems(input, materials);
        // A missing key keeps the current value. Loaded values are taken as stored, without the
        // clamp that setRegion applies.
        input.read("radius_x", Codec.INT).ifPresent(value -> radiusX = value);
        input.read("radius_y", Codec.INT).ifPresent(value -> radiusY = value);
        input.read("radius_z", Codec.INT).ifPresent(value -> radiusZ = value);
        workingBlueprintId = input.read("working_blueprint", UUIDUtil.CODEC).orElse(null);
        workingAnchor = input.read("working_anchor", BlockPos.CODEC).orElse(null);
        // Cleared before reading, so loaded data replaces the set rather than merging into it.
        workingExcavated.clear();
        input.read("working_excavated", Codec.LONG.listOf()).ifPresent(list -> list.forEach(workingExcavated::add));
        workingDisplaced.clear();
        List<Long> displacedPositions = input.read("working_displaced_pos", Codec.LONG.listOf()).orElse(List.of());
        List<BlockState> displacedStates = input.read("working_displaced_state", BlockState.CODEC.listOf()).orElse(List.of());
        // Positions and states are paired by index, and any extra entries in the longer list are
        // ignored.
        for (int i = 0; i < Math.min(displacedPositions.size(), displacedStates.size()); i++) {
            workingDisplaced.put(displacedPositions.get(i), displacedStates.get(i));
        }
        // Builds a full 54-slot list first, truncating a longer saved list, so the loop below
        // writes every slot.
        NonNullList<ItemStack> stored = NonNullList.withSize(BLUEPRINT_SLOTS, ItemStack.EMPTY);
        input.read("blueprints", ItemStack.OPTIONAL_CODEC.listOf()).ifPresent(list -> {
            for (int i = 0; i < Math.min(list.size(), BLUEPRINT_SLOTS); i++) {
                stored.set(i, list.get(i));
            }
        });
        // 保存されていないスロットは空にする。
        for (int i = 0; i < BLUEPRINT_SLOTS; i++) {
            blueprints.setItem(i, stored.get(i));
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // Materials use the standard container item helper, while blueprints are stored under
        // their own key below.
        ContainerHelper.saveAllItems(output, materials);
        output.store("radius_x", Codec.INT, radiusX);
        output.store("radius_y", Codec.INT, radiusY);
        output.store("radius_z", Codec.INT, radiusZ);
        if (workingBlueprintId != null) {
            output.store("working_blueprint", UUIDUtil.CODEC, workingBlueprintId);
        }
        if (workingAnchor != null) {
            output.store("working_anchor", BlockPos.CODEC, workingAnchor);
        }
        // An empty set or map is not written, and loading then clears it, so emptiness survives
        // the round trip.
        if (!workingExcavated.isEmpty()) {
            output.store("working_excavated", Codec.LONG.listOf(), List.copyOf(workingExcavated));
        }
        if (!workingDisplaced.isEmpty()) {
            List<Long> displacedPositions = new ArrayList<>();
            List<BlockState> displacedStates = new ArrayList<>();
            // Both lists are filled in one pass, so index i in each refers to the same entry,
            // which loadAdditional relies on.
            workingDisplaced.long2ObjectEntrySet().forEach(entry -> {
                displacedPositions.add(entry.getLongKey());
                displacedStates.add(entry.getValue());
            });
            output.store("working_displaced_pos", Codec.LONG.listOf(), displacedPositions);
            output.store("working_displaced_state", BlockState.CODEC.listOf(), displacedStates);
        }
        // Copies all 54 slots, empty ones included, so slot positions are kept.
        NonNullList<ItemStack> blueprintItems = NonNullList.withSize(BLUEPRINT_SLOTS, ItemStack.EMPTY);
        for (int i = 0; i < BLUEPRINT_SLOTS; i++) {
            blueprintItems.set(i, blueprints.getItem(i));
        }
        output.store("blueprints", ItemStack.OPTIONAL_CODEC.listOf(), blueprintItems);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Registers only on a server level, keyed by dimension and position.
        if (level instanceof ServerLevel) {
            MasterTableRegistry.register(GlobalPos.of(level.dimension(), getBlockPos()));
        }
    }

    @Override
    public void setRemoved() {
        // 除去・アンロードのいずれでもレジストリから登録を解除する。
        if (level != null) {
            // Uses the same dimension-and-position key as onLoad, and unregisters whether or not
            // the level is a server level.
            MasterTableRegistry.unregister(GlobalPos.of(level.dimension(), getBlockPos()));
        }
        super.setRemoved();
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        if (level instanceof ServerLevel serverLevel) {
            MinecraftServer server = serverLevel.getServer();
            BuildModeService.onMasterTableRemoved(serverLevel, pos);
            // 設計図コンテナの中身を落とす。Dropped after build mode ends, which returns its blueprints here.
            Containers.dropContents(serverLevel, pos, blueprints);
            // このテーブルが管理する有効な投影を取り消す。
            List<ProjectionInstance> removedActives = ProjectionStore.get(server).active().stream()
                    .filter(instance -> instance.dimensionId().equals(serverLevel.dimension().identifier()))
                    .filter(instance -> instance.managerTable().map(getBlockPos()::equals).orElse(false))
                    .toList();
            // The matching projections are first collected into a list, then each is cancelled.
            // The filter keeps projections in this dimension whose manager table is this position,
            // and skips those with no manager table.
            removedActives.forEach(instance -> ProjectionService.cancelAndNotify(server, instance.projectionId()));
        }
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("block.mod_blueprint.master_construction_table");
    }

    @Override
    protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) {
        // The menu gets this entity as the material container, plus level access at this table's
        // position.
        return new MasterConstructionTableMenu(containerId, inventory, this, ContainerLevelAccess.create(level, worldPosition));
    }
}
