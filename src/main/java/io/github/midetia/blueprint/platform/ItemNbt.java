/*
 * Converts ItemStack to and from CompoundTag. A tag for which m_128456_ holds decodes to
 * ItemStack.f_41583_, and a stack for which m_41619_ holds encodes to an entry-less tag.
 */
package io.github.midetia.blueprint.platform;

import com.mojang.serialization.Codec;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class ItemNbt {
    private ItemNbt() {}
    public static final Codec<ItemStack> OPTIONAL_CODEC = CompoundTag.f_128325_.xmap(
            tag -> tag.m_128456_() ? ItemStack.f_41583_ : ItemStack.m_41712_(tag),
            stack -> stack.m_41619_() ? new CompoundTag() : stack.m_41739_(new CompoundTag()));
}
