/*
 * Extends a vanilla chest with 81 more slots and shows all 108 through one container view, which
 * menus use. View slots below 27 go to the inherited chest storage, and the rest go to the extra
 * list at index slot minus 27. Every change made through the view marks this block entity changed.
 * The chest can also be bound to a blueprint ID, an anchor and a projection transform, and each
 * part is saved under its own key. On removal it drops the extra items and passes itself to
 * ConstructionTableService.onTableRemoved.
 */
package io.github.midetia.blueprint.content.block.entity;

import io.github.midetia.blueprint.construction.ConstructionTableService;
import io.github.midetia.blueprint.content.BlueprintContent;
import io.github.midetia.blueprint.data.projection.ProjectionTransform;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * 建設用チェスト。容量は 108（
 * バニラ 27 スロットに加え 81 スロットを独自に追加）。
 */
public class BuildingChestBlockEntity extends ChestBlockEntity {

    public static final int EXTRA_SLOTS = 81;
    /**
     * 27 + 81 = 108, so view slot 30, for example, maps to extra index 3.
     */
    public static final int MENU_SLOTS = 27 + EXTRA_SLOTS;

    /**
     * Backs view slots 27 to 107, and its size stays fixed at 81.
     */
    private final NonNullList<ItemStack> extraItems = NonNullList.withSize(EXTRA_SLOTS, ItemStack.EMPTY);

    private UUID blueprintId;
    private BlockPos anchor;
    private ProjectionTransform transform;

    public BuildingChestBlockEntity(BlockPos pos, BlockState state) {
        super(BlueprintContent.BUILDING_CHEST_BLOCK_ENTITY.get(), pos, state);
    }

    /**
     * Stores an immutable copy of the anchor, so a mutable position passed in cannot later move
     * the binding, and marks the entity changed so the binding is saved.
     */
    public void bind(UUID blueprintId, BlockPos anchor, ProjectionTransform transform) {
        this.blueprintId = blueprintId;
        this.anchor = anchor.immutable();
        this.transform = transform;
        setChanged();
    }

    public record Binding(UUID blueprintId, BlockPos anchor, ProjectionTransform transform) {
    }

    /**
     * Gives a binding only when all three parts are set, so saved data missing any one key loads
     * as unbound.
     */
    public Optional<Binding> binding() {
        if (blueprintId == null || anchor == null || transform == null) {
            return Optional.empty();
        }
        return Optional.of(new Binding(blueprintId, anchor, transform));
    }

    /** 108 スロット一括の表示用コンテナ（スロットはここを指す）。 */
    public Container menuContainer() {
        return menuView;
    }

    private final Container menuView = new Container() {
        @Override
        public int getContainerSize() {
            return MENU_SLOTS;
        }

        @Override
        public boolean isEmpty() {
            // Empty only when both the inherited 27 slots and every extra slot are empty.
            return BuildingChestBlockEntity.this.isEmpty()
                    && extraItems.stream().allMatch(ItemStack::isEmpty);
        }

        @Override
        public ItemStack getItem(int slot) {
            return slot < 27 ? BuildingChestBlockEntity.this.getItem(slot) : extraItems.get(slot - 27);
        }

        @Override
        public ItemStack removeItem(int slot, int amount) {
            // For extra slots, ContainerHelper.removeItem splits up to amount off the stored
            // stack. The entity is marked changed only when something was actually taken.
            ItemStack result = slot < 27
                    ? BuildingChestBlockEntity.this.removeItem(slot, amount)
                    : ContainerHelper.removeItem(extraItems, slot - 27, amount);
            if (!result.isEmpty()) {
                setChanged();
            }
            return result;
        }

        @Override
        public ItemStack removeItemNoUpdate(int slot) {
            // Unlike removeItem, this path does not call setChanged for extra slots.
            return slot < 27
                    ? BuildingChestBlockEntity.this.removeItemNoUpdate(slot)
                    : ContainerHelper.takeItem(extraItems, slot - 27);
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            if (slot < 27) {
                BuildingChestBlockEntity.this.setItem(slot, stack);
            } else {
                extraItems.set(slot - 27, stack);
            }
            setChanged();
        }

        @Override
        public void setChanged() {
            // Forwards to the block entity, so a change to either storage saves both together.
            BuildingChestBlockEntity.this.setChanged();
        }

        @Override
        public boolean stillValid(Player player) {
            return BuildingChestBlockEntity.this.stillValid(player);
        }

        @Override
        public void clearContent() {
            BuildingChestBlockEntity.this.clearContent();
            extraItems.replaceAll(item -> ItemStack.EMPTY);
            setChanged();
        }
    };

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Clears the extra slots first, so slots absent from the saved list end up empty instead
        // of keeping earlier items.
        for (int i = 0; i < EXTRA_SLOTS; i++) {
            extraItems.set(i, ItemStack.EMPTY);
        }
        input.read("extra_items", ItemStack.OPTIONAL_CODEC.listOf()).ifPresent(list -> {
            // A saved list longer than 81 is cut off, and a shorter one leaves the remaining slots
            // empty.
            for (int i = 0; i < Math.min(list.size(), EXTRA_SLOTS); i++) {
                extraItems.set(i, list.get(i));
            }
        });
        // A missing key becomes null, which makes binding() return empty.
        blueprintId = input.read("bound_blueprint", UUIDUtil.CODEC).orElse(null);
        anchor = input.read("bound_anchor", BlockPos.CODEC).orElse(null);
        transform = input.read("bound_transform", ProjectionTransform.CODEC).orElse(null);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // Writes all 81 entries, empty ones included, because OPTIONAL_CODEC accepts empty stacks,
        // so slot positions survive the round trip.
        output.store("extra_items", ItemStack.OPTIONAL_CODEC.listOf(), List.copyOf(extraItems));
        // Unset parts are left out, and loadAdditional turns an absent key back into null.
        if (blueprintId != null) {
            output.store("bound_blueprint", UUIDUtil.CODEC, blueprintId);
        }
        if (anchor != null) {
            output.store("bound_anchor", BlockPos.CODEC, anchor);
        }
        if (transform != null) {
            output.store("bound_transform", ProjectionTransform.CODEC, transform);
        }
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        if (level != null) {
            // 追加 81 スロット分を落とす。
            Containers.dropContents(level, pos, new SimpleContainer(extraItems.toArray(new ItemStack[0])));
            // Runs only when the entity has a level, after the extra items have been dropped.
            ConstructionTableService.onTableRemoved(level, this);
        }
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("block.mod_blueprint.building_chest");
    }
}
