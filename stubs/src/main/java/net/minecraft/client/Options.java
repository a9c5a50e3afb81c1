// Stand-in for Minecraft in this project: the game options; here the vanilla key bindings the mod reads.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import org.lwjgl.glfw.GLFW;

public class Options {
    public final KeyMapping keyChat = new KeyMapping("key.chat", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_T, KeyMapping.Category.MISC);
    public boolean hideGui;
}
