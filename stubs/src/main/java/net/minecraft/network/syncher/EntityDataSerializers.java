// Stand-in for Minecraft in this project: the kinds of synced entity values.
package net.minecraft.network.syncher;

public final class EntityDataSerializers {
    private EntityDataSerializers() {
    }

    public static final EntityDataSerializer<Byte> BYTE = EntityDataSerializer.named("byte");
    public static final EntityDataSerializer<Integer> INT = EntityDataSerializer.named("int");
    public static final EntityDataSerializer<Float> FLOAT = EntityDataSerializer.named("float");
    public static final EntityDataSerializer<String> STRING = EntityDataSerializer.named("string");
    public static final EntityDataSerializer<Boolean> BOOLEAN = EntityDataSerializer.named("boolean");
}
