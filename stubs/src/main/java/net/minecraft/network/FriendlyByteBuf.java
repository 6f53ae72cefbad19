// Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf: a ByteBuf that delegates to a source buffer.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.WrappedByteBuf;

/**
 * Lacks Minecraft's helpers such as readVarInt.
 */
public class FriendlyByteBuf extends WrappedByteBuf {
    public FriendlyByteBuf(ByteBuf source) {
        super(source);
    }
}
