/*
 * Describes the width, length and height limits of a virtual workspace and checks them in two
 * places. The codec rejects saved values outside 1 to the maximum, and the compact constructor
 * throws for any out-of-range instance built in code.
 */
package io.github.midetia.blueprint.data.blueprint;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

// 尺寸是虚拟空间限制。
public record WorkspaceSize(int width, int length, int height) {
	public static final int DEFAULT_WIDTH = 32;
	public static final int DEFAULT_LENGTH = 32;
	public static final int DEFAULT_HEIGHT = 1;
	public static final int MAX_WIDTH = 128;
	public static final int MAX_LENGTH = 128;
	public static final int MAX_HEIGHT = 64;
	public static final WorkspaceSize DEFAULT = new WorkspaceSize(DEFAULT_WIDTH, DEFAULT_LENGTH, DEFAULT_HEIGHT);

	public static final Codec<WorkspaceSize> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Codec.intRange(1, MAX_WIDTH).fieldOf("width").forGetter(WorkspaceSize::width),
			Codec.intRange(1, MAX_LENGTH).fieldOf("length").forGetter(WorkspaceSize::length),
			Codec.intRange(1, MAX_HEIGHT).fieldOf("height").forGetter(WorkspaceSize::height)
	).apply(instance, WorkspaceSize::new));

	public WorkspaceSize {
		if (width < 1 || width > MAX_WIDTH || length < 1 || length > MAX_LENGTH
				|| height < 1 || height > MAX_HEIGHT) {
			throw new IllegalArgumentException("虚拟空间尺寸超出允许范围");
		}
	}

	/**
	 * Product of the three sides; at most 128 × 128 × 64 = 1,048,576, so the exact multiplications
	 * cannot overflow for any size the constructor accepts.
	 */
	public int volume() {
		return Math.multiplyExact(Math.multiplyExact(this.width, this.length), this.height);
	}
}
