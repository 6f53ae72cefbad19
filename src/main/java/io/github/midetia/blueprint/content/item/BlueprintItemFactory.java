/*
 * Builds and reads blueprint item stacks. create makes a stack of the registered blueprint item,
 * attaches a reference component with the blueprint UUID and names the stack. blueprintId reverses
 * this and yields the UUID only for a blueprint stack that carries the component.
 */
package io.github.midetia.blueprint.content.item;

import io.github.midetia.blueprint.content.BlueprintContent;
import io.github.midetia.blueprint.data.component.BlueprintReference;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class BlueprintItemFactory {
	private BlueprintItemFactory() {
	}

	public static ItemStack create(UUID blueprintId, String name) {
		ItemStack stack = new ItemStack(BlueprintContent.BLUEPRINT.get());
		stack.set(BlueprintContent.BLUEPRINT_REFERENCE.get(), new BlueprintReference(blueprintId));
		rename(stack, name);
		return stack;
	}

	public static void rename(ItemStack stack, String name) {
		// Replaces any existing custom name, appending a fixed suffix to the given name.
		stack.set(DataComponents.CUSTOM_NAME, Component.literal(name + "蓝图"));
	}

	public static Optional<UUID> blueprintId(ItemStack stack) {
		// Other item types give empty even if they carry the reference component.
		if (!stack.is(BlueprintContent.BLUEPRINT.get())) {
			return Optional.empty();
		}
		// A blueprint stack without the component also gives empty.
		return Optional.ofNullable(stack.get(BlueprintContent.BLUEPRINT_REFERENCE.get()))
				.map(BlueprintReference::blueprintId);
	}
}
