/*
 * A plain item with no behaviour beyond the base Item.
 */
package io.github.midetia.blueprint.content.item;

import net.minecraft.world.item.Item;

public final class BlueprintItem extends Item {
	public BlueprintItem(Properties properties) {
		super(properties);
	}
}
