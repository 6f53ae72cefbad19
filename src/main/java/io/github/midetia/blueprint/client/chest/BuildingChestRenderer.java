/*
 * Renders the building chest with the vanilla chest model but its own textures. It picks a single,
 * left or right sprite to match how the chest is joined to its neighbour.
 */
package io.github.midetia.blueprint.client.chest;

import io.github.midetia.blueprint.content.block.entity.BuildingChestBlockEntity;

import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.ChestRenderer;
import net.minecraft.client.renderer.blockentity.state.ChestRenderState;
import net.minecraft.client.resources.model.sprite.SpriteId;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public class BuildingChestRenderer extends ChestRenderer<BuildingChestBlockEntity> {
    /**
     * The sprites are resolved once, when the class loads, through the vanilla chest sprite mapper
     * under the mod's namespace.
     */
    private static final SpriteId SINGLE = sprite("building_chest");
    private static final SpriteId LEFT = sprite("building_chest_left");
    private static final SpriteId RIGHT = sprite("building_chest_right");

    public BuildingChestRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    protected @Nullable SpriteId getCustomSprite(BuildingChestBlockEntity blockEntity, ChestRenderState renderState) {
        // A switch expression over this enum must cover every chest type, so adding a type would
        // need a new case here.
        return switch (renderState.type) {
            case SINGLE -> SINGLE;
            case LEFT -> LEFT;
            case RIGHT -> RIGHT;
        };
    }

    private static SpriteId sprite(String name) {
        return Sheets.CHEST_MAPPER.apply(Identifier.fromNamespaceAndPath("mod_blueprint", name));
    }
}
