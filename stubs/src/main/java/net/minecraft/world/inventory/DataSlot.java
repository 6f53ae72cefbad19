// Stand-in for Minecraft's net.minecraft.world.inventory.DataSlot, written from this mod's callers.
package net.minecraft.world.inventory;

/** One int a menu keeps in sync; subclasses decide where the value lives. */
public abstract class DataSlot {
    public abstract int get();

    public abstract void set(int value);

    /** A data slot that stores its own value. */
    public static DataSlot standalone() {
        return new DataSlot() {
            private int value;

            @Override
            public int get() {
                return value;
            }

            @Override
            public void set(int value) {
                this.value = value;
            }
        };
    }

    /** A data slot backed by one element of a shared array. */
    public static DataSlot shared(int[] data, int index) {
        return new DataSlot() {
            @Override
            public int get() {
                return data[index];
            }

            @Override
            public void set(int value) {
                data[index] = value;
            }
        };
    }
}
