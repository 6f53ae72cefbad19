// Stand-in for Mojang's com.mojang.serialization.Decoder, written from this mod's callers.
package com.mojang.serialization;

public interface Decoder<A> {
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);
}
