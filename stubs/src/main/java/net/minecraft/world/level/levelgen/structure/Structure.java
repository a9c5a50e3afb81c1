// Stand-in for Minecraft in this project: a generated structure kind (none are generated).
package net.minecraft.world.level.levelgen.structure;

public class Structure {
}
