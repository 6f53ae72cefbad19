// Stand-in for Mojang's com.mojang.serialization.DynamicOps, written from this mod's callers.
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

/** A serialized format: builds and takes apart values of type T. Maps are keyed by strings. */
public interface DynamicOps<T> {
    T empty();

    T createByte(byte value);

    T createShort(short value);

    T createInt(int value);

    T createLong(long value);

    T createFloat(float value);

    T createDouble(double value);

    T createBoolean(boolean value);

    T createString(String value);

    DataResult<Number> getNumberValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<String> getStringValue(T input);

    T createList(Stream<T> elements);

    DataResult<Stream<T>> getStream(T input);

    T createIntList(IntStream values);

    DataResult<IntStream> getIntStream(T input);

    T createLongList(LongStream values);

    DataResult<LongStream> getLongStream(T input);

    /** Builds a map value; the caller's map is copied in iteration order. */
    T createMap(Map<String, T> entries);

    /** Returns the entries of a map value as a new mutable, ordered map. */
    DataResult<Map<String, T>> getMap(T input);

    /** Re-expresses a value of this format in another format. */
    <U> U convertTo(DynamicOps<U> outOps, T input);
}
