// Stand-in for NeoForge's net.neoforged.neoforge.common.util.BlockSnapshot, written from this mod's callers.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;

/** One position touched by a multi-block placement; made by the host. */
public class BlockSnapshot {
    private final BlockPos pos;

    public BlockSnapshot(BlockPos pos) {
        this.pos = pos.immutable();
    }

    public BlockPos getPos() {
        return pos;
    }
}
