/*
 * Holds the registry key of the blueprint workspace dimension, in the mod_blueprint namespace,
 * which the workspace lifecycle code compares player dimensions against.
 */
package io.github.midetia.blueprint.fabric.workspace;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class BlueprintWorkspaceDimensions {
    public static final ResourceKey<Level> LEVEL = ResourceKey.create(
        Registries.DIMENSION,
        Identifier.fromNamespaceAndPath("mod_blueprint", "blueprint_workspace")
    );

    private BlueprintWorkspaceDimensions() {
    }
}
