/*
 * Records where a player was, namely dimension, exact position, view angles and game mode, so they
 * can be put back there later. The codec stores each value under its own named field, using
 * "game_type" for the mode.
 */
package io.github.midetia.blueprint.data.blueprint;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public record ReturnLocation(
    ResourceKey<Level> dimension,
    Vec3 position,
    float yaw,
    float pitch,
    GameType gameType
) {
    public static final Codec<ReturnLocation> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Level.RESOURCE_KEY_CODEC.fieldOf("dimension").forGetter(ReturnLocation::dimension),
        Vec3.CODEC.fieldOf("position").forGetter(ReturnLocation::position),
        Codec.FLOAT.fieldOf("yaw").forGetter(ReturnLocation::yaw),
        Codec.FLOAT.fieldOf("pitch").forGetter(ReturnLocation::pitch),
        GameType.CODEC.fieldOf("game_type").forGetter(ReturnLocation::gameType)
    ).apply(instance, ReturnLocation::new));
}
