/*
 * Holds the dimension key for the blueprint workspace level, which the workspace code uses to look
 * up that level and to test the dimension of a player or a respawn point.
 */
package io.github.midetia.blueprint.workspace;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class BlueprintDimensions {
    public static final ResourceKey<Level> WORKSPACE_LEVEL = ResourceKey.create(
            Registries.DIMENSION,
            Identifier.fromNamespaceAndPath("mod_blueprint", "blueprint_workspace")
    );

    private BlueprintDimensions() {
    }
}
