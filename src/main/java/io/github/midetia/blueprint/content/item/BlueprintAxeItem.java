/*
 * An item whose stacks always render with the enchantment glint, whatever their contents.
 */
package io.github.midetia.blueprint.content.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class BlueprintAxeItem extends Item {
	public BlueprintAxeItem(Properties properties) {
		super(properties);
	}

	@Override
	public boolean isFoil(ItemStack itemStack) {
		return true;
	}
}
