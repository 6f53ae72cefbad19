// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent, written from this mod's callers.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.neoforged.bus.api.Event;

/** Game-bus event posted by the host once per frame while the level's render state is extracted. */
public class ExtractLevelRenderStateEvent extends Event {
    private final LevelRenderer levelExtractor;
    private final Frustum frustum;

    public ExtractLevelRenderStateEvent(LevelRenderer levelExtractor, Frustum frustum) {
        this.levelExtractor = levelExtractor;
        this.frustum = frustum;
    }

    public LevelRenderer getLevelExtractor() {
        return levelExtractor;
    }

    public Frustum getFrustum() {
        return frustum;
    }
}
