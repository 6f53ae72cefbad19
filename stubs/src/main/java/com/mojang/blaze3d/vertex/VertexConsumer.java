// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexConsumer, written from this mod's callers.
package com.mojang.blaze3d.vertex;

/** A sink for vertices; the mod only passes it on, and nothing is drawn here. */
public interface VertexConsumer {
}
