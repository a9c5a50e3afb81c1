// Stand-in for Minecraft in this project: keyboard and mouse key identities and key-state lookup.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        public Key getOrCreate(int value) {
            return new Key(this, value);
        }
    }

    /** A key of a type (keyboard key code, scan code or mouse button). */
    public record Key(Type type, int value) {
        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }
    }

    /** Whether the keyboard key is held down in the window. */
    public static boolean isKeyDown(Window window, int key) {
        // Reads the stub Window's held keys, whereas Minecraft queries GLFW instead.
        return window.isKeyDown(key);
    }
}
