// Stand-in for Minecraft's net.minecraft.nbt.NbtAccounter, written from this mod's callers.
package net.minecraft.nbt;

/** Counts the (decompressed) bytes and nesting depth consumed while reading NBT, and enforces limits. */
public final class NbtAccounter {
    private static final int MAX_DEPTH = 512;
    private final long quota;
    private final int maxDepth;
    private long usage;
    private int depth;

    public NbtAccounter(long quota, int maxDepth) {
        this.quota = quota;
        this.maxDepth = maxDepth;
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota, MAX_DEPTH);
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE, MAX_DEPTH);
    }

    public void accountBytes(long bytes) {
        // This stub also rejects a negative count, which Minecraft's check of usage plus bytes
        // against the quota lets through.
        if (bytes < 0 || bytes > quota - usage) {
            throw new NbtAccounterException("Tried to read NBT tag that was too big; tried to allocate: "
                + bytes + " + " + usage + " bytes where max allowed: " + quota);
        }
        usage += bytes;
    }

    public void pushDepth() {
        if (depth >= maxDepth) {
            throw new NbtAccounterException("Tried to read NBT tag with too high complexity, depth > " + maxDepth);
        }
        depth++;
    }

    public void popDepth() {
        depth--;
    }
}
