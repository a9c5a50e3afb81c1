// Stand-in for Minecraft in this project: thrown when an NBT read exceeds its accounter.
package net.minecraft.nbt;

public class NbtAccounterException extends RuntimeException {
    public NbtAccounterException(String message) {
        super(message);
    }
}
