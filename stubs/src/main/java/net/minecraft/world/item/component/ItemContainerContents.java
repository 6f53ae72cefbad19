// Stand-in for Minecraft's net.minecraft.world.item.component.ItemContainerContents, written from this mod's callers.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/**
 * Immutable item slots kept on a stack (e.g. a book's contents). Trailing empty slots are dropped.
 * Saved as [{slot, item}] for the non-empty slots; sent as a list of optional stacks.
 */
public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());

    private record Entry(int slot, ItemStack item) {
    }

    /**
     * The entry list has no length cap here, while vanilla's codec refuses more than 256 entries.
     * In both, duplicate slots are accepted and the later entry wins.
     */
    public static final Codec<ItemContainerContents> CODEC = RecordCodecBuilder.<Entry>create(i -> i.group(
            Codec.intRange(0, 255).fieldOf("slot").forGetter(Entry::slot),
            ItemStack.CODEC.fieldOf("item").forGetter(Entry::item)
    ).apply(i, Entry::new)).listOf().xmap(ItemContainerContents::fromEntries, ItemContainerContents::entries);

    public static final StreamCodec<RegistryFriendlyByteBuf, ItemContainerContents> STREAM_CODEC =
            ItemStack.OPTIONAL_STREAM_CODEC.apply(ByteBufCodecs.list(256))
                    .map(ItemContainerContents::fromItems, contents -> contents.items);

    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) {
        this.items = items;
    }

    public static ItemContainerContents fromItems(List<ItemStack> stacks) {
        int last = stacks.size() - 1;
        while (last >= 0 && stacks.get(last).isEmpty()) {
            last--;
        }
        List<ItemStack> copies = new ArrayList<>();
        for (int i = 0; i <= last; i++) {
            copies.add(stacks.get(i).copy());
        }
        return copies.isEmpty() ? EMPTY : new ItemContainerContents(List.copyOf(copies));
    }

    private static ItemContainerContents fromEntries(List<Entry> entries) {
        int size = 0;
        for (Entry entry : entries) {
            size = Math.max(size, entry.slot() + 1);
        }
        NonNullList<ItemStack> stacks = NonNullList.withSize(size, ItemStack.EMPTY);
        for (Entry entry : entries) {
            stacks.set(entry.slot(), entry.item());
        }
        return fromItems(stacks);
    }

    private List<Entry> entries() {
        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isEmpty()) {
                entries.add(new Entry(i, items.get(i)));
            }
        }
        return entries;
    }

    /** Copies the kept stacks into the list's slots (as far as it reaches); other slots become empty. */
    public void copyInto(NonNullList<ItemStack> target) {
        for (int i = 0; i < target.size(); i++) {
            target.set(i, i < items.size() ? items.get(i).copy() : ItemStack.EMPTY);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ItemContainerContents contents) || contents.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!ItemStack.matches(items.get(i), contents.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = items.size();
        for (ItemStack stack : items) {
            hash = hash * 31 + (stack.isEmpty() ? 0 : stack.getItem().hashCode() + stack.getCount());
        }
        return hash;
    }
}
