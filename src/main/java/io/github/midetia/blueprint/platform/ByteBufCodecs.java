/*
 * Supplies ready-made StreamCodec instances over FriendlyByteBuf, plus builders that wrap a codec
 * as an optional value, an int id, a list or any collection. Each fixed codec pairs one write call
 * with its matching read call, so the two halves must consume exactly the same bytes or every
 * later field decodes from the wrong offset. The optional and list builders cast the buffer to
 * FriendlyByteBuf, so they work only when B is that type at runtime.
 */
package io.github.midetia.blueprint.platform;

import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class ByteBufCodecs {
    private ByteBufCodecs() {}
    public static final StreamCodec<FriendlyByteBuf, ItemStack> ITEM_STACK =
            StreamCodec.of((b, v) -> b.m_130055_(v), FriendlyByteBuf::m_130267_);
    public static final StreamCodec<FriendlyByteBuf, Integer> VAR_INT =
            StreamCodec.of((b, v) -> b.m_130130_(v), FriendlyByteBuf::m_130242_);
    public static final StreamCodec<FriendlyByteBuf, Integer> INT =
            StreamCodec.of((b, v) -> b.writeInt(v), FriendlyByteBuf::readInt);
    public static final StreamCodec<FriendlyByteBuf, Boolean> BOOL =
            StreamCodec.of((b, v) -> b.writeBoolean(v), FriendlyByteBuf::readBoolean);
    public static final StreamCodec<FriendlyByteBuf, Float> FLOAT =
            StreamCodec.of((b, v) -> b.writeFloat(v), FriendlyByteBuf::readFloat);
    public static final StreamCodec<FriendlyByteBuf, Double> DOUBLE =
            StreamCodec.of((b, v) -> b.writeDouble(v), FriendlyByteBuf::readDouble);
    public static final StreamCodec<FriendlyByteBuf, UUID> UUID =
            StreamCodec.of(FriendlyByteBuf::m_130077_, FriendlyByteBuf::m_130259_);
    public static final StreamCodec<FriendlyByteBuf, BlockPos> BLOCK_POS =
            StreamCodec.of(FriendlyByteBuf::m_130064_, FriendlyByteBuf::m_130135_);
    public static final StreamCodec<FriendlyByteBuf, ResourceLocation> RESOURCE_LOCATION =
            StreamCodec.of(FriendlyByteBuf::m_130085_, FriendlyByteBuf::m_130281_);
    /**
     * The 32767 limit goes to both the write and the read call, so both sides apply the same
     * bound.
     */
    public static final StreamCodec<FriendlyByteBuf, String> STRING_UTF8 = stringUtf8(32767);

    public static StreamCodec<FriendlyByteBuf, String> stringUtf8(int max) {
        return StreamCodec.of((b, v) -> b.m_130072_(v, max), b -> b.m_130136_(max));
    }

    public static StreamCodec<FriendlyByteBuf, byte[]> byteArray(int max) {
        // The length check runs before anything is written, so an oversized array leaves the
        // buffer untouched.
        return StreamCodec.of((b, v) -> { if (v.length > max) throw new EncoderException("byte array limit"); b.m_130087_(v); }, b -> b.m_130101_(max));
    }

    public static <B, T> StreamCodec<B, Optional<T>> optional(StreamCodec<B, T> codec) {
        // A presence boolean comes first, and the decoder reads the inner value only when that
        // flag is true.
        return StreamCodec.of((b, v) -> { ((FriendlyByteBuf) b).writeBoolean(v.isPresent()); v.ifPresent(t -> codec.encode(b, t)); },
                b -> ((FriendlyByteBuf) b).readBoolean() ? Optional.of(codec.decode(b)) : Optional.empty());
    }

    public static <T> StreamCodec<FriendlyByteBuf, T> idMapper(IntFunction<T> read, ToIntFunction<T> write) {
        // Decoding reads an int with VAR_INT and turns it into a value through read. Any
        // RuntimeException from read becomes a DecoderException, so a bad id fails as a decode
        // error. Exceptions from write during encoding are not wrapped.
        return VAR_INT.map(i -> {
            try { return read.apply(i); } catch (RuntimeException e) { throw new DecoderException("invalid enum id", e); }
        }, write::applyAsInt);
    }

    public static <B, T> Function<StreamCodec<B, T>, StreamCodec<B, List<T>>> list() {
        // Uses a default limit of 8192 elements.
        return list(8192);
    }

    public static <B, T> Function<StreamCodec<B, T>, StreamCodec<B, List<T>>> list(int max) {
        return c -> StreamCodec.of((b, v) -> {
            // The size check comes before the count is written, so a rejected list writes no
            // bytes.
            if (v.size() > max) throw new EncoderException("list limit");
            ((FriendlyByteBuf) b).m_130130_(v.size());
            for (T t : v) c.encode(b, t);
        }, b -> {
            int n = ((FriendlyByteBuf) b).m_130242_();
            // The count is checked before the ArrayList(n) allocation, so a negative or huge count
            // is rejected rather than used as a capacity. For example, with max 8192, a count of
            // 9000 or -1 throws before any element is read.
            if (n < 0 || n > max) throw new DecoderException("list limit");
            List<T> r = new ArrayList<>(n);
            for (int i = 0; i < n; i++) r.add(c.decode(b));
            return r;
        });
    }

    public static <B, T, C extends Collection<T>> StreamCodec<B, C> collection(IntFunction<C> factory, StreamCodec<B, T> codec) {
        return collection(factory, codec, 8192);
    }

    public static <B, T, C extends Collection<T>> StreamCodec<B, C> collection(IntFunction<C> factory, StreamCodec<B, T> codec, int max) {
        // Decodes through a list and copies it into a collection from factory, sized to the list.
        // If the factory returns a Set, duplicates collapse. Encoding copies the collection into
        // an ArrayList in iteration order.
        return ByteBufCodecs.<B, T>list(max).apply(codec).map(v -> { C c = factory.apply(v.size()); c.addAll(v); return c; }, ArrayList::new);
    }
}
