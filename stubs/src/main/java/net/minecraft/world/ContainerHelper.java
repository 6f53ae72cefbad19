// Stand-in for Minecraft's net.minecraft.world.ContainerHelper, written from this mod's callers.
package net.minecraft.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Slot-list helpers; saved lists go under "Items" as [{Slot, Item}] for the non-empty slots. */
public final class ContainerHelper {
    private record SlotStack(int slot, ItemStack stack) {
    }

    private static final Codec<List<SlotStack>> ITEMS_CODEC = RecordCodecBuilder.<SlotStack>create(i -> i.group(
            Codec.INT.fieldOf("Slot").forGetter(SlotStack::slot),
            ItemStack.CODEC.fieldOf("Item").forGetter(SlotStack::stack)
    ).apply(i, SlotStack::new)).listOf();

    private ContainerHelper() {
    }

    public static ItemStack removeItem(List<ItemStack> items, int slot, int amount) {
        if (slot < 0 || slot >= items.size() || amount <= 0 || items.get(slot).isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = items.get(slot);
        ItemStack taken = stack.split(amount);
        // Unlike Minecraft, which leaves the emptied stack in its slot, this stub puts
        // ItemStack.EMPTY there.
        if (stack.isEmpty()) {
            items.set(slot, ItemStack.EMPTY);
        }
        return taken;
    }

    public static ItemStack takeItem(List<ItemStack> items, int slot) {
        if (slot < 0 || slot >= items.size()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = items.get(slot);
        items.set(slot, ItemStack.EMPTY);
        return stack;
    }

    public static void saveAllItems(ValueOutput output, NonNullList<ItemStack> items) {
        saveAllItems(output, items, true);
    }

    /** With {@code alsoWhenEmpty} false nothing is written for an all-empty list. */
    public static void saveAllItems(ValueOutput output, NonNullList<ItemStack> items, boolean alsoWhenEmpty) {
        List<SlotStack> saved = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isEmpty()) {
                saved.add(new SlotStack(i, items.get(i)));
            }
        }
        if (!saved.isEmpty() || alsoWhenEmpty) {
            output.store("Items", ITEMS_CODEC, saved);
        }
    }

    /** Fills the slots named in "Items"; the others are left as they are. Out-of-range slots are skipped. */
    public static void loadAllItems(ValueInput input, NonNullList<ItemStack> items) {
        input.read("Items", ITEMS_CODEC).ifPresent(saved -> {
            for (SlotStack entry : saved) {
                if (entry.slot() >= 0 && entry.slot() < items.size()) {
                    items.set(entry.slot(), entry.stack());
                }
            }
        });
    }
}
