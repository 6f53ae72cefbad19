/*
 * Keeps the workbench's stack list, sized by BlueprintWorkbenchMenu.BLUEPRINT_SLOTS, and writes it
 * to and reads it from the block's saved data. It builds a BlueprintWorkbenchMenu bound to this
 * container and the block's level and position. The list field is final: loading and setItems fill
 * it in place and never swap in a new list.
 */
package io.github.midetia.blueprint.content.block.entity;

import io.github.midetia.blueprint.content.BlueprintContent;
import io.github.midetia.blueprint.menu.BlueprintWorkbenchMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Holds the 54 blueprint slots of a workbench; they are saved with the block and dropped by the
 * superclass when the block is removed.
 */
public class BlueprintWorkbenchBlockEntity extends BaseContainerBlockEntity {
    /**
     * Every slot starts as EMPTY, never null, as NonNullList requires; the size is fixed here and
     * getContainerSize reports it.
     */
    private final NonNullList<ItemStack> items = NonNullList.withSize(BlueprintWorkbenchMenu.BLUEPRINT_SLOTS, ItemStack.EMPTY);

    public BlueprintWorkbenchBlockEntity(BlockPos pos, BlockState state) {
        super(BlueprintContent.BLUEPRINT_WORKBENCH_BLOCK_ENTITY.get(), pos, state);
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    protected void setItems(NonNullList<ItemStack> items) {
        // Copies into the existing list instead of adopting the argument. A shorter list leaves
        // the remaining slots EMPTY, and a longer one has its extra stacks ignored. For example,
        // 10 given stacks fill slots 0 to 9 and clear slot 10 onward.
        for (int i = 0; i < this.items.size(); i++) {
            this.items.set(i, i < items.size() ? items.get(i) : ItemStack.EMPTY);
        }
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        // The superclass reads its own fields first; ContainerHelper then fills the saved stacks
        // into the existing list.
        super.loadAdditional(input);
        ContainerHelper.loadAllItems(input, items);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        ContainerHelper.saveAllItems(output, items);
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("block.mod_blueprint.blueprint_workbench");
    }

    @Override
    protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) {
        // ContainerLevelAccess.create pairs this block's level with its position for the menu to
        // use.
        return new BlueprintWorkbenchMenu(containerId, inventory, this, ContainerLevelAccess.create(level, worldPosition));
    }
}
