// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.ChestRenderer, written from this mod's callers.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.ChestRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.resources.model.sprite.SpriteId;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import org.jspecify.annotations.Nullable;

/**
 * Draws chests. Extraction reads the chest type from the block state (single when the block has no
 * type property) and picks the texture: the subclass's custom sprite if it gives one, else the plain chest.
 */
public class ChestRenderer<T extends BlockEntity> implements BlockEntityRenderer<T, ChestRenderState> {
    public ChestRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public ChestRenderState createRenderState() {
        return new ChestRenderState();
    }

    /**
     * Fills only type and sprite; Minecraft's also captures lid openness and facing.
     */
    @Override
    public void extractRenderState(T blockEntity, ChestRenderState state, float partialTick) {
        BlockState blockState = blockEntity.getBlockState();
        state.type = blockState.getValues().containsKey(BlockStateProperties.CHEST_TYPE)
                ? blockState.getValue(BlockStateProperties.CHEST_TYPE)
                : ChestType.SINGLE;
        SpriteId custom = getCustomSprite(blockEntity, state);
        state.sprite = custom != null ? custom : defaultSprite(state.type);
    }

    /**
     * Empty here; Minecraft's submits the chest models.
     */
    @Override
    public void submit(ChestRenderState state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
    }

    /** A texture to use instead of the plain chest's, or null for the plain one. */
    protected @Nullable SpriteId getCustomSprite(T blockEntity, ChestRenderState renderState) {
        return null;
    }

    private static SpriteId defaultSprite(ChestType type) {
        String name = type == ChestType.SINGLE ? "normal" : "normal_" + type.getSerializedName();
        return Sheets.CHEST_MAPPER.apply(Identifier.withDefaultNamespace(name));
    }
}
