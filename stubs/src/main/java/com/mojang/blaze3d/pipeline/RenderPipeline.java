// Stand-in for Minecraft in this project: a named way of drawing (shaders and state are not simulated).
package com.mojang.blaze3d.pipeline;

import net.minecraft.resources.Identifier;

public record RenderPipeline(Identifier location) {
}
