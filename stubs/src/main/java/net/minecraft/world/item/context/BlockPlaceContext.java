// Stand-in for Minecraft's net.minecraft.world.item.context.BlockPlaceContext, written from this mod's callers.
package net.minecraft.world.item.context;

/** A right click that places a block item's block. */
public class BlockPlaceContext extends UseOnContext {
    public BlockPlaceContext(UseOnContext context) {
        super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
    }
}
