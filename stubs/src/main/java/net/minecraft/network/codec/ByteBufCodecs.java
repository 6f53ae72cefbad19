// Stand-in for Minecraft's net.minecraft.network.codec.ByteBufCodecs, written from this mod's callers.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

public final class ByteBufCodecs {
    public static final int MAX_STRING_LENGTH = 32767;
    private static final int MAX_UTF8_BYTES_PER_CHAR = 3;

    public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(ByteBufCodecs::writeVarInt, ByteBufCodecs::readVarInt);
    public static final StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    public static final StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    public static final StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    public static final StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(MAX_STRING_LENGTH);

    private ByteBufCodecs() {
    }

    public static void writeVarInt(ByteBuf buf, int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
    }

    public static int readVarInt(ByteBuf buf) {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            // Running out of bytes throws DecoderException here; Minecraft's VarInt reader calls
            // readByte without this check, so Netty's IndexOutOfBoundsException comes out instead.
            if (!buf.isReadable()) {
                throw new DecoderException("VarInt truncated");
            }
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new DecoderException("VarInt too big");
    }

    // Length-prefixed (VarInt byte count) UTF-8; max is in chars and is checked on both sides.
    public static StreamCodec<ByteBuf, String> stringUtf8(int max) {
        return StreamCodec.of((buf, value) -> {
            if (value.length() > max) {
                throw new EncoderException("String too long (" + value.length() + " > " + max + ")");
            }
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            if (bytes.length > max * MAX_UTF8_BYTES_PER_CHAR) {
                throw new EncoderException("String too long in bytes (" + bytes.length + ")");
            }
            writeVarInt(buf, bytes.length);
            buf.writeBytes(bytes);
        }, buf -> {
            int length = readVarInt(buf);
            if (length < 0 || length > max * MAX_UTF8_BYTES_PER_CHAR) {
                throw new DecoderException("String byte length " + length + " out of range for max " + max);
            }
            if (length > buf.readableBytes()) {
                throw new DecoderException("String byte length " + length + " exceeds readable bytes");
            }
            String value = buf.readCharSequence(length, StandardCharsets.UTF_8).toString();
            if (value.length() > max) {
                throw new DecoderException("String too long (" + value.length() + " > " + max + ")");
            }
            return value;
        });
    }

    public static StreamCodec<ByteBuf, byte[]> byteArray(int max) {
        return StreamCodec.of((buf, value) -> {
            if (value.length > max) {
                throw new EncoderException("Byte array too long (" + value.length + " > " + max + ")");
            }
            writeVarInt(buf, value.length);
            buf.writeBytes(value);
        }, buf -> {
            int length = readVarInt(buf);
            if (length < 0 || length > max) {
                throw new DecoderException("Byte array length " + length + " out of range for max " + max);
            }
            if (length > buf.readableBytes()) {
                throw new DecoderException("Byte array length " + length + " exceeds readable bytes");
            }
            byte[] bytes = new byte[length];
            buf.readBytes(bytes);
            return bytes;
        });
    }

    // A boolean presence flag, then the value.
    public static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<? super B, V> codec) {
        return StreamCodec.of((buf, value) -> {
            buf.writeBoolean(value.isPresent());
            value.ifPresent(v -> codec.encode(buf, v));
        }, buf -> buf.readBoolean() ? Optional.of(codec.decode(buf)) : Optional.empty());
    }

    // A VarInt element count (at most max on both sides), then the elements.
    public static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(
            IntFunction<C> factory, StreamCodec<? super B, V> codec, int max) {
        return StreamCodec.of((buf, value) -> {
            if (value.size() > max) {
                throw new EncoderException("Collection too large (" + value.size() + " > " + max + ")");
            }
            writeVarInt(buf, value.size());
            for (V element : value) {
                codec.encode(buf, element);
            }
        }, buf -> {
            int size = readVarInt(buf);
            if (size < 0 || size > max) {
                throw new DecoderException("Collection size " + size + " out of range for max " + max);
            }
            C result = factory.apply(Math.min(size, 65536));
            for (int i = 0; i < size; i++) {
                result.add(codec.decode(buf));
            }
            return result;
        });
    }

    public static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(
            IntFunction<C> factory, StreamCodec<? super B, V> codec) {
        return collection(factory, codec, Integer.MAX_VALUE);
    }

    public static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec.CodecOperation<B, V, C> collection(
            IntFunction<C> factory, int max) {
        return codec -> collection(factory, codec, max);
    }

    public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return codec -> collection(ArrayList::new, codec);
    }

    // Usable both as ByteBufCodecs.list(max).apply(codec) and as codec.apply(ByteBufCodecs.list(max)).
    public static ListOperation list(int max) {
        return new ListOperation(max);
    }

    public static final class ListOperation {
        private final int max;

        private ListOperation(int max) {
            this.max = max;
        }

        public <B extends ByteBuf, V> StreamCodec<B, List<V>> apply(StreamCodec<? super B, V> codec) {
            return collection(ArrayList::new, codec, max);
        }
    }

    // Sent as the VarInt id.
    public static <T> StreamCodec<ByteBuf, T> idMapper(IntFunction<T> byId, ToIntFunction<T> toId) {
        return VAR_INT.map(byId::apply, toId::applyAsInt);
    }
}
