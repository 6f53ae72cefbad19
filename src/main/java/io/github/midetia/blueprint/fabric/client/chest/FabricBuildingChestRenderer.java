/*
 * Draws the building chest block entity by letting a vanilla ChestRenderer create and fill the
 * ChestRenderState, while drawing with this class's own baked chest models and sprites. The
 * constructor bakes one ChestModel per entry in ChestRenderer.LAYERS. submit rotates the pose to
 * the chest's facing, then picks the model and sprite by the state's chest type (single, left or
 * right half). It submits them with an eased lid openness.
 */
package io.github.midetia.blueprint.fabric.client.chest;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.midetia.blueprint.content.block.entity.BuildingChestBlockEntity;

import net.minecraft.client.model.object.chest.ChestModel;
import net.minecraft.client.renderer.MultiblockChestResources;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.ChestRenderer;
import net.minecraft.client.renderer.blockentity.state.ChestRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.sprite.SpriteGetter;
import net.minecraft.client.resources.model.sprite.SpriteId;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public final class FabricBuildingChestRenderer
        implements BlockEntityRenderer<BuildingChestBlockEntity, ChestRenderState> {
    /**
     * The three sprites are resolved once, through the chest sheet mapper in the mod_blueprint
     * namespace, one for each chest type that spriteFor can return.
     */
    private static final SpriteId SINGLE = sprite("building_chest");
    private static final SpriteId LEFT = sprite("building_chest_left");
    private static final SpriteId RIGHT = sprite("building_chest_right");

    /**
     * Used only to create and fill render states, so facing, type, open, light and break progress
     * follow vanilla chest logic; its own submit is not called here.
     */
    private final ChestRenderer<BuildingChestBlockEntity> stateExtractor;
    private final SpriteGetter sprites;
    private final MultiblockChestResources<ChestModel> models;

    public FabricBuildingChestRenderer(BlockEntityRendererProvider.Context context) {
        this.stateExtractor = new ChestRenderer<>(context);
        this.sprites = context.sprites();
        // Holds one model per chest layer, so the select(state.type) call in submit finds a model
        // for every chest type.
        this.models = ChestRenderer.LAYERS.map(layer -> new ChestModel(context.bakeLayer(layer)));
    }

    @Override
    public ChestRenderState createRenderState() {
        return this.stateExtractor.createRenderState();
    }

    @Override
    public void extractRenderState(
            BuildingChestBlockEntity blockEntity,
            ChestRenderState state,
            float partialTick,
            Vec3 cameraPosition,
            ModelFeatureRenderer.CrumblingOverlay breaking) {
        this.stateExtractor.extractRenderState(blockEntity, state, partialTick, cameraPosition, breaking);
    }

    @Override
    public void submit(
            ChestRenderState state,
            PoseStack poseStack,
            SubmitNodeCollector collector,
            CameraRenderState camera) {
        // The push/pop pair keeps the facing rotation local to this chest, so it does not carry
        // over into later submissions on the same stack.
        poseStack.pushPose();
        poseStack.mulPose(ChestRenderer.modelTransformation(state.facing));
        // Cubic ease-out for the lid opening.
        float openness = 1.0F - state.open;
        // For example, open 0.5 gives 1 - 0.5 = 0.5, cubed 0.125, so openness is 0.875: the lid
        // moves quickly at first and slows near fully open, while 0 stays 0 and 1 stays 1.
        openness = 1.0F - openness * openness * openness;
        ChestModel model = this.models.select(state.type);
        collector.submitModel(
                model,
                openness,
                poseStack,
                state.lightCoords,
                OverlayTexture.NO_OVERLAY,
                -1,
                spriteFor(state),
                this.sprites,
                0,
                state.breakProgress);
        poseStack.popPose();
    }

    private static SpriteId spriteFor(ChestRenderState state) {
        // The switch expression has no default branch, so it must name every chest type the state
        // can hold.
        return switch (state.type) {
            case SINGLE -> SINGLE;
            case LEFT -> LEFT;
            case RIGHT -> RIGHT;
        };
    }

    private static SpriteId sprite(String name) {
        return Sheets.CHEST_MAPPER.apply(Identifier.fromNamespaceAndPath("mod_blueprint", name));
    }
}
