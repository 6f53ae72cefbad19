// Stand-in for Minecraft's net.minecraft.world.flag.FeatureFlags, written from this mod's callers.
package net.minecraft.world.flag;

/** The feature flag sets content is registered with. */
public final class FeatureFlags {
    public static final FeatureFlagSet DEFAULT_FLAGS = FeatureFlagSet.of("vanilla");

    private FeatureFlags() {
    }
}
