// Stand-in for Minecraft's net.minecraft.nbt.ListTag, written from this mod's callers.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * An ordered list of tags. Mixed element types are allowed in memory; they are written as a
 * list of compounds, each non-compound wrapped as {"": value}, and unwrapped again on read.
 */
public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> elements;

    public ListTag() {
        this.elements = new ArrayList<>();
    }

    ListTag(List<Tag> elements) {
        this.elements = new ArrayList<>(elements);
    }

    public Optional<CompoundTag> getCompound(int index) {
        return index >= 0 && index < elements.size() && elements.get(index) instanceof CompoundTag compound
            ? Optional.of(compound) : Optional.empty();
    }

    @Override
    public Tag get(int index) {
        return elements.get(index);
    }

    @Override
    public Tag set(int index, Tag tag) {
        return elements.set(index, Objects.requireNonNull(tag));
    }

    @Override
    public void add(int index, Tag tag) {
        elements.add(index, Objects.requireNonNull(tag));
    }

    @Override
    public Tag remove(int index) {
        return elements.remove(index);
    }

    @Override
    public int size() {
        return elements.size();
    }

    public byte getId() {
        return TAG_LIST;
    }

    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : elements) {
            copy.elements.add(tag.copy());
        }
        return copy;
    }

    /** Element id written for this list: 0 when empty, the shared id, or compound when mixed. */
    private byte elementType() {
        byte type = TAG_END;
        for (Tag tag : elements) {
            if (type == TAG_END) {
                type = tag.getId();
            } else if (type != tag.getId()) {
                return TAG_COMPOUND;
            }
        }
        return type;
    }

    public void write(DataOutput output) throws IOException {
        byte type = elementType();
        boolean wrap = elements.stream().anyMatch(tag -> tag.getId() != type
            || tag instanceof CompoundTag compound && isWrapper(compound));
        output.writeByte(type);
        output.writeInt(elements.size());
        for (Tag tag : elements) {
            if (wrap && !(tag instanceof CompoundTag compound && !isWrapper(compound))) {
                CompoundTag wrapper = new CompoundTag();
                wrapper.put("", tag);
                tag = wrapper;
            }
            tag.write(output);
        }
    }

    static boolean isWrapper(CompoundTag compound) {
        return compound.size() == 1 && compound.contains("");
    }
}
