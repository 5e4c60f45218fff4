// Stand-in for Minecraft's BlockBehaviour: the block properties that shapes and occlusion come from.
package net.minecraft.world.level.block.state;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public Properties properties() {
        return properties;
    }

    public static class Properties {
        boolean collision = true;
        boolean occlusion = true;
        boolean air;

        public static Properties of() {
            return new Properties();
        }

        public Properties noCollission() {
            collision = false;
            occlusion = false;
            return this;
        }

        public Properties noOcclusion() {
            occlusion = false;
            return this;
        }

        public Properties air() {
            air = true;
            return noCollission();
        }
    }
}
