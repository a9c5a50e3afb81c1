// Stand-in for Minecraft in this project: string helpers.
package net.minecraft.util;

public final class StringUtil {
    private StringUtil() {
    }

    /** At most 16 characters, each a printable ASCII character other than space. */
    public static boolean isValidPlayerName(String name) {
        return name.length() <= 16 && name.chars().allMatch(c -> c > 32 && c < 127);
    }
}
