/*
 * Marks network messages, each naming a Type that wraps a ResourceLocation id.
 */
package io.github.midetia.blueprint.platform;

import net.minecraft.resources.ResourceLocation;

public interface ModPayload {
    Type<? extends ModPayload> type();

    record Type<T extends ModPayload>(ResourceLocation id) {
    }
}
