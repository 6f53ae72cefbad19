// Stand-in for Minecraft's com.mojang.blaze3d.pipeline.RenderPipeline, written from this mod's callers.
package com.mojang.blaze3d.pipeline;

/** Names a way of drawing (shader and state); a plain label here. */
public final class RenderPipeline {
    private final String name;

    public RenderPipeline(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return "RenderPipeline[" + name + "]";
    }
}
