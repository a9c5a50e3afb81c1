// Stand-in for Minecraft in this project: the kind of a synced entity value.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    /**
     * Only a name here; Minecraft's serializers carry a codec.
     */
    String name();

    static <T> EntityDataSerializer<T> named(String name) {
        return () -> name;
    }
}
