/*
 * Decompresses gzip bytes through a counting filter and parses one NBT compound from the result.
 * An input that inflates far beyond its compressed size stops with an IOException as soon as the
 * running total passes the cap, instead of being read in full. Only bytes leaving the gzip stream
 * are counted, not the compressed input.
 */
package io.github.midetia.blueprint.data.blueprint;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/**
 * Reads a gzip-compressed NBT file with a cap on the decompressed size.
 */
public final class CompressedBlueprintNbt {
    private CompressedBlueprintNbt() {
    }

    /**
     * Gunzips and reads one root compound; fails once more than maxBytes have been decompressed.
     */
    public static CompoundTag read(byte[] bytes, long maxBytes) throws IOException {
        // Streams nest from inner to outer: raw bytes, gunzip, the counter, then DataInputStream
        // for NbtIo; closing the outermost closes them all.
        try (DataInputStream input = new DataInputStream(
            new LimitedInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes)), maxBytes))) {
            return NbtIo.read(input);
        }
    }

    private static final class LimitedInputStream extends FilterInputStream {
        private final long maxBytes;
        private long readBytes;

        private LimitedInputStream(InputStream input, long maxBytes) {
            super(input);
            this.maxBytes = maxBytes;
        }

        @Override
        public int read() throws IOException {
            int value = super.read();
            // A negative result marks the end of the stream and is not counted.
            if (value >= 0) {
                count(1);
            }
            return value;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int read = super.read(buffer, offset, length);
            // Only positive counts are added, so zero-length reads and end of stream leave the
            // total unchanged.
            if (read > 0) {
                count(read);
            }
            return read;
        }

        private void count(long bytes) throws IOException {
            readBytes += bytes;
            // The test is strictly greater, so exactly maxBytes is allowed: with maxBytes 1000, a
            // total reaching 1000 passes and one reaching 1001 throws.
            if (readBytes > maxBytes) {
                throw new IOException("Decompressed NBT exceeds " + maxBytes + " bytes");
            }
        }
    }
}
