// Stand-in for Minecraft's net.minecraft.world.level.GameType, written from this mod's callers.
package net.minecraft.world.level;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

/** A player's game mode; its codec writes the lower-case name. */
public enum GameType {
    SURVIVAL("survival"),
    CREATIVE("creative"),
    ADVENTURE("adventure"),
    SPECTATOR("spectator");

    public static final Codec<GameType> CODEC = Codec.STRING.comapFlatMap(GameType::parse, GameType::getName);

    private final String name;

    GameType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    private static DataResult<GameType> parse(String name) {
        for (GameType type : values()) {
            if (type.name.equals(name)) {
                return DataResult.success(type);
            }
        }
        return DataResult.error(() -> "Unknown game type: " + name);
    }
}
