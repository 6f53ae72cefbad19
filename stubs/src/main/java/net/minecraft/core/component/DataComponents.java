// Stand-in for Minecraft's net.minecraft.core.component.DataComponents, written from this mod's callers.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import java.util.function.UnaryOperator;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.ItemContainerContents;

/** The built-in component types the mod uses; loading this class registers them. */
public final class DataComponents {
    // Names are kept as their plain text (the mod only sets literal names).
    private static final Codec<Component> NAME_CODEC = Codec.STRING.xmap(Component::literal, Component::getString);

    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", b -> b
            .persistent(NAME_CODEC)
            .networkSynchronized(ByteBufCodecs.STRING_UTF8.<Component>map(Component::literal, Component::getString)));
    public static final DataComponentType<ItemContainerContents> CONTAINER = register("container", b -> b
            .persistent(ItemContainerContents.CODEC)
            .networkSynchronized(ItemContainerContents.STREAM_CODEC));

    private DataComponents() {
    }

    private static <T> DataComponentType<T> register(String name, UnaryOperator<DataComponentType.Builder<T>> builder) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.withDefaultNamespace(name),
                builder.apply(DataComponentType.builder()).build());
    }
}
