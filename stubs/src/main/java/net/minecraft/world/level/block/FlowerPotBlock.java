// Stand-in for Minecraft's net.minecraft.world.level.block.FlowerPotBlock, written from this mod's callers.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockBehaviour;

// A pot holding a plant block (air for the empty pot).
public class FlowerPotBlock extends Block {
    private final Block potted;

    public FlowerPotBlock(Block potted, BlockBehaviour.Properties properties) {
        super(properties);
        this.potted = potted;
    }

    public Block getPotted() {
        return potted;
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return simpleCodec(p -> new FlowerPotBlock(potted, p));
    }
}
