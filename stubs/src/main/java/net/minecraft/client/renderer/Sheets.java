// Stand-in for Minecraft in this project: render types over the texture atlases.
package net.minecraft.client.renderer;

public final class Sheets {
    private static final RenderType TRANSLUCENT_BLOCK = new RenderType("translucent_block_sheet");

    private Sheets() {
    }

    public static RenderType translucentBlockSheet() {
        return TRANSLUCENT_BLOCK;
    }
}
