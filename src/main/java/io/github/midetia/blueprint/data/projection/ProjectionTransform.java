/*
 * Pairs a rotation with a mirror to describe how a projection is oriented. The save codec lets
 * either field be missing and defaults it to NONE, while the stream codec always writes the
 * rotation and then the mirror.
 */
package io.github.midetia.blueprint.data.projection;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;

public record ProjectionTransform(ProjectionRotation rotation, ProjectionMirror mirror) {
	/**
	 * Used as the default transform when a saved projection has none.
	 */
	public static final ProjectionTransform IDENTITY = new ProjectionTransform(ProjectionRotation.NONE, ProjectionMirror.NONE);

	public static final Codec<ProjectionTransform> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			ProjectionRotation.CODEC.optionalFieldOf("rotation", ProjectionRotation.NONE).forGetter(ProjectionTransform::rotation),
			ProjectionMirror.CODEC.optionalFieldOf("mirror", ProjectionMirror.NONE).forGetter(ProjectionTransform::mirror)
	).apply(instance, ProjectionTransform::new));

	public static final StreamCodec<ByteBuf, ProjectionTransform> STREAM_CODEC = StreamCodec.composite(
			ProjectionRotation.STREAM_CODEC, ProjectionTransform::rotation,
			ProjectionMirror.STREAM_CODEC, ProjectionTransform::mirror,
			ProjectionTransform::new
	);
}
