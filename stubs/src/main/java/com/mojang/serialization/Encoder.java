// Stand-in for Mojang's com.mojang.serialization.Encoder, written from this mod's callers.
package com.mojang.serialization;

public interface Encoder<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);
}
