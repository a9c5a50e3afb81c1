// Stand-in for Minecraft in this project: the per-block settings (hardness, tool, light, collision...).
package net.minecraft.world.level.block;

import java.util.function.ToIntFunction;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public Properties properties() {
        return properties;
    }

    /** Plain block settings; each setter returns this. */
    public static class Properties {
        float destroyTime;
        boolean requiresCorrectToolForDrops;
        ToIntFunction<BlockState> lightEmission = state -> 0;
        double collisionHeight = 1.0; // 1 = full cube, 0 = no collision, else a box of that height
        boolean replaceable;
        boolean isAir;
        SoundType soundType = SoundType.STONE;

        public static Properties of() {
            return new Properties();
        }

        /**
         * Sets only the destroy time; Minecraft's strength(float) also sets explosion resistance,
         * which these Properties do not keep.
         */
        public Properties strength(float destroyTime) {
            this.destroyTime = destroyTime;
            return this;
        }

        public Properties requiresCorrectToolForDrops() {
            this.requiresCorrectToolForDrops = true;
            return this;
        }

        public Properties lightLevel(ToIntFunction<BlockState> lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        public Properties noCollision() {
            this.collisionHeight = 0;
            return this;
        }

        /** Stand-in only: a collision box over the whole cell footprint of this height (0.5 slab, 1.5 fence). */
        public Properties collisionHeight(double height) {
            this.collisionHeight = height;
            return this;
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        /**
         * Also makes the block replaceable and collision-free; in Minecraft air() sets only isAir,
         * and the other two come from separate calls.
         */
        public Properties air() {
            this.isAir = true;
            this.replaceable = true;
            this.collisionHeight = 0;
            return this;
        }

        public Properties sound(SoundType soundType) {
            this.soundType = soundType;
            return this;
        }

        public float destroyTime() {
            return destroyTime;
        }

        public boolean requiresCorrectTool() {
            return requiresCorrectToolForDrops;
        }

        public int lightEmission(BlockState state) {
            return lightEmission.applyAsInt(state);
        }

        public double collisionHeight() {
            return collisionHeight;
        }

        public boolean isReplaceable() {
            return replaceable;
        }

        public boolean isAir() {
            return isAir;
        }

        public SoundType soundType() {
            return soundType;
        }
    }
}
