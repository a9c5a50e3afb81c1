// Stand-in for Minecraft in this project: a frame buffer of a size (no pixels are drawn into it).
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int width;
    public int height;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
