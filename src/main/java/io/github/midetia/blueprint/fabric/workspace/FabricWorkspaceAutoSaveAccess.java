/*
 * Public entry point that registers the package-private auto-save service's server event handlers.
 */
package io.github.midetia.blueprint.fabric.workspace;

public final class FabricWorkspaceAutoSaveAccess {
    private FabricWorkspaceAutoSaveAccess() {
    }

    public static void register() {
        FabricWorkspaceAutoSaveService.register();
    }
}
