/*
 * Defines a symmetric pair of operations: encode writes a value into a buffer and decode reads it
 * back. of adapts two lambdas into a codec, and map and apply derive new codecs from an existing
 * one. The composite overloads build a codec for an object from one codec and one getter per
 * field. Wire layout is purely positional, with no tags or lengths, so encode and decode must
 * visit fields in the same order.
 */
package io.github.midetia.blueprint.platform;

import java.util.function.BiConsumer;
import java.util.function.Function;

public interface StreamCodec<B, T> {
    void encode(B buffer, T value);
    T decode(B buffer);

    /**
     * Each call returns a new anonymous instance that forwards straight to the two functions.
     */
    static <B, T> StreamCodec<B, T> of(BiConsumer<B, T> encoder, Function<B, T> decoder) {
        return new StreamCodec<>() {
            @Override public void encode(B b, T v) { encoder.accept(b, v); }
            @Override public T decode(B b) { return decoder.apply(b); }
        };
    }

    /**
     * Writes nothing and ignores the value passed to encode. decode always returns the same
     * instance, which suits fixed values that need no bytes.
     */
    static <B, T> StreamCodec<B, T> unit(T value) {
        return of((b, v) -> {}, b -> value);
    }

    /**
     * Encoding converts with write and then runs this codec. Decoding runs this codec and then
     * converts with read. For example, idMapper maps a VAR_INT so that an id of 3 becomes
     * read.apply(3) when decoding.
     */
    default <R> StreamCodec<B, R> map(Function<T, R> read, Function<R, T> write) {
        return of((b, v) -> encode(b, write.apply(v)), b -> read.apply(decode(b)));
    }

    /**
     * Hands this codec to transform, so a builder such as ByteBufCodecs.list() can be chained as
     * codec.apply(ByteBufCodecs.list()).
     */
    default <R> StreamCodec<B, R> apply(Function<StreamCodec<B, T>, StreamCodec<B, R>> transform) {
        return transform.apply(this);
    }

    /**
     * Extracts one field with the getter and encodes it. Decoding feeds the decoded field to make.
     */
    static <B, T, A0> StreamCodec<B, T> composite(StreamCodec<B, A0> c0, Function<T, A0> g0, Make1<A0, T> make) {
        return of((b, v) -> c0.encode(b, g0.apply(v)), b -> make.make(c0.decode(b)));
    }

    /**
     * Fields are written c0 then c1. Decoding relies on Java evaluating arguments left to right,
     * so c0.decode reads before c1.decode. With INT and BOOL, for example, four bytes are written
     * and then one, and decoding reads them back in that order before calling make.
     */
    static <B, T, A0, A1> StreamCodec<B, T> composite(StreamCodec<B, A0> c0, Function<T, A0> g0,
            StreamCodec<B, A1> c1, Function<T, A1> g1, Make2<A0, A1, T> make) {
        return of((b, v) -> { c0.encode(b, g0.apply(v)); c1.encode(b, g1.apply(v)); },
                b -> make.make(c0.decode(b), c1.decode(b)));
    }

    static <B, T, A0, A1, A2> StreamCodec<B, T> composite(StreamCodec<B, A0> c0, Function<T, A0> g0,
            StreamCodec<B, A1> c1, Function<T, A1> g1, StreamCodec<B, A2> c2, Function<T, A2> g2, Make3<A0, A1, A2, T> make) {
        return of((b, v) -> { c0.encode(b, g0.apply(v)); c1.encode(b, g1.apply(v)); c2.encode(b, g2.apply(v)); },
                b -> make.make(c0.decode(b), c1.decode(b), c2.decode(b)));
    }

    static <B, T, A0, A1, A2, A3> StreamCodec<B, T> composite(StreamCodec<B, A0> c0, Function<T, A0> g0,
            StreamCodec<B, A1> c1, Function<T, A1> g1, StreamCodec<B, A2> c2, Function<T, A2> g2, StreamCodec<B, A3> c3, Function<T, A3> g3, Make4<A0, A1, A2, A3, T> make) {
        return of((b, v) -> { c0.encode(b, g0.apply(v)); c1.encode(b, g1.apply(v)); c2.encode(b, g2.apply(v)); c3.encode(b, g3.apply(v)); },
                b -> make.make(c0.decode(b), c1.decode(b), c2.decode(b), c3.decode(b)));
    }

    static <B, T, A0, A1, A2, A3, A4> StreamCodec<B, T> composite(StreamCodec<B, A0> c0, Function<T, A0> g0,
            StreamCodec<B, A1> c1, Function<T, A1> g1, StreamCodec<B, A2> c2, Function<T, A2> g2, StreamCodec<B, A3> c3, Function<T, A3> g3, StreamCodec<B, A4> c4, Function<T, A4> g4, Make5<A0, A1, A2, A3, A4, T> make) {
        return of((b, v) -> { c0.encode(b, g0.apply(v)); c1.encode(b, g1.apply(v)); c2.encode(b, g2.apply(v)); c3.encode(b, g3.apply(v)); c4.encode(b, g4.apply(v)); },
                b -> make.make(c0.decode(b), c1.decode(b), c2.decode(b), c3.decode(b), c4.decode(b)));
    }

    static <B, T, A0, A1, A2, A3, A4, A5> StreamCodec<B, T> composite(StreamCodec<B, A0> c0, Function<T, A0> g0,
            StreamCodec<B, A1> c1, Function<T, A1> g1, StreamCodec<B, A2> c2, Function<T, A2> g2, StreamCodec<B, A3> c3, Function<T, A3> g3, StreamCodec<B, A4> c4, Function<T, A4> g4, StreamCodec<B, A5> c5, Function<T, A5> g5, Make6<A0, A1, A2, A3, A4, A5, T> make) {
        return of((b, v) -> { c0.encode(b, g0.apply(v)); c1.encode(b, g1.apply(v)); c2.encode(b, g2.apply(v)); c3.encode(b, g3.apply(v)); c4.encode(b, g4.apply(v)); c5.encode(b, g5.apply(v)); },
                b -> make.make(c0.decode(b), c1.decode(b), c2.decode(b), c3.decode(b), c4.decode(b), c5.decode(b)));
    }

    static <B, T, A0, A1, A2, A3, A4, A5, A6> StreamCodec<B, T> composite(StreamCodec<B, A0> c0, Function<T, A0> g0,
            StreamCodec<B, A1> c1, Function<T, A1> g1, StreamCodec<B, A2> c2, Function<T, A2> g2, StreamCodec<B, A3> c3, Function<T, A3> g3, StreamCodec<B, A4> c4, Function<T, A4> g4, StreamCodec<B, A5> c5, Function<T, A5> g5, StreamCodec<B, A6> c6, Function<T, A6> g6, Make7<A0, A1, A2, A3, A4, A5, A6, T> make) {
        return of((b, v) -> { c0.encode(b, g0.apply(v)); c1.encode(b, g1.apply(v)); c2.encode(b, g2.apply(v)); c3.encode(b, g3.apply(v)); c4.encode(b, g4.apply(v)); c5.encode(b, g5.apply(v)); c6.encode(b, g6.apply(v)); },
                b -> make.make(c0.decode(b), c1.decode(b), c2.decode(b), c3.decode(b), c4.decode(b), c5.decode(b), c6.decode(b)));
    }

    /**
     * The overloads run from one to eight fields, each following the same pattern. Reordering the
     * codec and getter pairs changes the wire layout, and both sides must agree on it.
     */
    static <B, T, A0, A1, A2, A3, A4, A5, A6, A7> StreamCodec<B, T> composite(StreamCodec<B, A0> c0, Function<T, A0> g0,
            StreamCodec<B, A1> c1, Function<T, A1> g1, StreamCodec<B, A2> c2, Function<T, A2> g2, StreamCodec<B, A3> c3, Function<T, A3> g3, StreamCodec<B, A4> c4, Function<T, A4> g4, StreamCodec<B, A5> c5, Function<T, A5> g5, StreamCodec<B, A6> c6, Function<T, A6> g6, StreamCodec<B, A7> c7, Function<T, A7> g7, Make8<A0, A1, A2, A3, A4, A5, A6, A7, T> make) {
        return of((b, v) -> { c0.encode(b, g0.apply(v)); c1.encode(b, g1.apply(v)); c2.encode(b, g2.apply(v)); c3.encode(b, g3.apply(v)); c4.encode(b, g4.apply(v)); c5.encode(b, g5.apply(v)); c6.encode(b, g6.apply(v)); c7.encode(b, g7.apply(v)); },
                b -> make.make(c0.decode(b), c1.decode(b), c2.decode(b), c3.decode(b), c4.decode(b), c5.decode(b), c6.decode(b), c7.decode(b)));
    }

    /**
     * Make1 through Make8 receive the decoded fields in argument order, so a record constructor
     * reference with matching parameter order fits directly.
     */
    interface Make1<A0, T> { T make(A0 a0); }
    interface Make2<A0, A1, T> { T make(A0 a0, A1 a1); }
    interface Make3<A0, A1, A2, T> { T make(A0 a0, A1 a1, A2 a2); }
    interface Make4<A0, A1, A2, A3, T> { T make(A0 a0, A1 a1, A2 a2, A3 a3); }
    interface Make5<A0, A1, A2, A3, A4, T> { T make(A0 a0, A1 a1, A2 a2, A3 a3, A4 a4); }
    interface Make6<A0, A1, A2, A3, A4, A5, T> { T make(A0 a0, A1 a1, A2 a2, A3 a3, A4 a4, A5 a5); }
    interface Make7<A0, A1, A2, A3, A4, A5, A6, T> { T make(A0 a0, A1 a1, A2 a2, A3 a3, A4 a4, A5 a5, A6 a6); }
    interface Make8<A0, A1, A2, A3, A4, A5, A6, A7, T> { T make(A0 a0, A1 a1, A2 a2, A3 a3, A4 a4, A5 a5, A6 a6, A7 a7); }
}
