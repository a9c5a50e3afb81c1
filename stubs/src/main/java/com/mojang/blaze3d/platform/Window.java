// Stand-in for Minecraft in this project: the game window: its GUI size and the keyboard keys held down in it.
package com.mojang.blaze3d.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Window {
    private final Set<Integer> heldKeys = ConcurrentHashMap.newKeySet();
    /**
     * These sizes are fixed here, while Minecraft's Window derives them from the framebuffer size
     * and GUI scale.
     */
    private int guiScaledWidth = 427;
    private int guiScaledHeight = 240;

    /** No native window exists here. */
    public long handle() {
        return 0L;
    }

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }

    public boolean isKeyDown(int key) {
        return heldKeys.contains(key);
    }

    /** Stand-in: a keyboard key goes down or up. */
    public void setKeyDown(int key, boolean down) {
        if (down) {
            heldKeys.add(key);
        } else {
            heldKeys.remove(key);
        }
    }
}
