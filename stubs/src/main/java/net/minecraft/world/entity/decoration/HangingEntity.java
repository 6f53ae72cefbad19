// Stand-in for Minecraft's net.minecraft.world.entity.decoration.HangingEntity, written from this mod's callers.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * An entity attached to a block ({@link #getPos()}) and facing a direction. setPos picks the block
 * containing the point; the entity itself sits in that block, pushed 0.46875 against the facing.
 * The yaw follows the facing (south 0, west 90, north 180, east 270). Saves "facing"; the block comes from "Pos".
 */
public abstract class HangingEntity extends Entity {
    private BlockPos pos = BlockPos.ZERO;
    private Direction direction = Direction.SOUTH;

    protected HangingEntity(EntityType<? extends HangingEntity> type, Level level) {
        super(type, level);
        setDirection(Direction.SOUTH);
    }

    public BlockPos getPos() {
        return pos;
    }

    public Direction getDirection() {
        return direction;
    }

    protected void setDirection(Direction direction) {
        this.direction = direction;
        // Up and down keep the yaw and set no pitch here, while Minecraft's ItemFrame tilts by
        // pitch for those.
        if (direction == Direction.SOUTH) {
            setYRot(0f);
        } else if (direction == Direction.WEST) {
            setYRot(90f);
        } else if (direction == Direction.NORTH) {
            setYRot(180f);
        } else if (direction == Direction.EAST) {
            setYRot(270f);
        }
        place();
    }

    @Override
    public void setPos(double x, double y, double z) {
        pos = new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        place();
    }

    private void place() {
        double dx = direction == Direction.EAST ? 1 : direction == Direction.WEST ? -1 : 0;
        double dy = direction == Direction.UP ? 1 : direction == Direction.DOWN ? -1 : 0;
        double dz = direction == Direction.SOUTH ? 1 : direction == Direction.NORTH ? -1 : 0;
        super.setPos(pos.getX() + 0.5 - dx * 0.46875, pos.getY() + 0.5 - dy * 0.46875, pos.getZ() + 0.5 - dz * 0.46875);
    }

    /** Turns a horizontal facing by the rotation; up and down stay. Returns the new yaw. */
    @Override
    public float rotate(Rotation rotation) {
        Direction turned = direction;
        int quarters = rotation == Rotation.CLOCKWISE_90 ? 1
                : rotation == Rotation.CLOCKWISE_180 ? 2
                : rotation == Rotation.COUNTERCLOCKWISE_90 ? 3 : 0;
        for (int i = 0; i < quarters; i++) {
            turned = turned == Direction.NORTH ? Direction.EAST
                    : turned == Direction.EAST ? Direction.SOUTH
                    : turned == Direction.SOUTH ? Direction.WEST
                    : turned == Direction.WEST ? Direction.NORTH : turned;
        }
        setDirection(turned);
        return getYRot();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Saved as a name string here; Minecraft stores the facing as a numeric id.
        output.putString("facing", direction.getSerializedName());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        Direction facing = Direction.byName(input.getStringOr("facing", ""));
        if (facing != null) {
            setDirection(facing);
        }
    }
}
