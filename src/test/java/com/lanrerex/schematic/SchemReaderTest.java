/*
 * Checks that the schematic reader loads both the flat and the nested layout of a tiny gzipped NBT
 * schematic, produces a summary, and refuses bad files and unsafe names. Each test builds an NBT
 * compound, writes it into a JUnit temporary folder and reads it back. Block states are parsed
 * from palette strings, so the game registries are bootstrapped once before any test runs.
 */
package com.lanrerex.schematic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SchemReaderTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void bootstrap() {
        // Without bootstrapping, the palette entries could not be turned into block states.
        Bootstrap.bootStrap();
    }

    /** A 2x1x2 schematic: air, an x-axis oak log, stone, stone (x fastest, then z). */
    private static CompoundTag blocks(String dataKey) {
        // The palette maps block-state strings to indices, and the data bytes list one index per
        // cell. With x fastest, cells (0,0,0), (1,0,0), (0,0,1) and (1,0,1) hold air, log, stone
        // and stone.
        CompoundTag palette = new CompoundTag();
        palette.putInt("minecraft:air", 0);
        palette.putInt("minecraft:oak_log[axis=x]", 1);
        palette.putInt("minecraft:stone", 2);
        CompoundTag tag = new CompoundTag();
        tag.put("Palette", palette);
        tag.putByteArray(dataKey, new byte[]{0, 1, 2, 2});
        return tag;
    }

    private static CompoundTag withSize(CompoundTag tag, int w, int h, int l) {
        tag.putShort("Width", (short) w);
        tag.putShort("Height", (short) h);
        tag.putShort("Length", (short) l);
        return tag;
    }

    private File write(String name, CompoundTag root) throws Exception {
        Path file = dir.resolve(name);
        NbtIo.writeCompressed(root, file);
        return file.toFile();
    }

    @Test
    void readsFlatV2AndNestedV3Layouts() throws Exception {
        // The flat file keeps size, palette and data at the root. The nested one keeps size under
        // Schematic and puts palette and data, under the key Data, inside Blocks.
        File v2 = write("flat.schem", withSize(blocks("BlockData"), 2, 1, 2));
        CompoundTag v3 = withSize(new CompoundTag(), 2, 1, 2);
        v3.put("Blocks", blocks("Data"));
        CompoundTag root = new CompoundTag();
        root.put("Schematic", v3);
        File nested = write("nested.schem", root);

        for (File file : List.of(v2, nested)) {
            SchemReader.SchemData data = SchemReader.read(file);
            assertNotNull(data, file.getName());
            // The air cell is dropped, leaving three entries. The first is the log at x = 1, with
            // its axis property preserved.
            assertEquals(3, data.blocks().size());
            SchemReader.BlockEntry log = data.blocks().get(0);
            assertEquals(new BlockPos(1, 0, 0), log.relativePos());
            assertTrue(log.state().is(Blocks.OAK_LOG));
            assertEquals(Direction.Axis.X, log.state().getValue(BlockStateProperties.AXIS));
            assertTrue(data.blocks().get(2).state().is(Blocks.STONE));
        }

        SchemReader.SchemSummary summary = SchemReader.readSummary(nested);
        // The summary name is the file name without its extension. Materials are listed by count,
        // highest first, without the namespace.
        assertEquals("nested", summary.name());
        assertEquals(3, summary.nonAirBlocks());
        assertEquals(3, summary.paletteSize());
        assertEquals(List.of("stone×2", "oak_log×1"), summary.topMaterials());
    }

    @Test
    void refusesMissingSizeWrongVolumeAndUnsafeNames() throws Exception {
        // Width is left out, so neither the reader nor the summary can size the volume and both
        // return null.
        CompoundTag noWidth = blocks("BlockData");
        noWidth.putShort("Height", (short) 1);
        noWidth.putShort("Length", (short) 2);
        File missing = write("missing.schem", noWidth);
        assertNull(SchemReader.read(missing));
        assertNull(SchemReader.readSummary(missing));

        // A 2x2x2 size needs 8 data bytes but only 4 are present, so both calls refuse the file.
        File shortData = write("short.schem", withSize(blocks("BlockData"), 2, 2, 2));
        assertNull(SchemReader.read(shortData));
        assertNull(SchemReader.readSummary(shortData));

        File folder = dir.toFile();
        // A bare name in any letter case is accepted. Parent references, subfolder paths and a
        // name that is only the extension are refused.
        assertNotNull(SchemReader.resolveFile(folder, "SHORT"));
        assertNull(SchemReader.resolveFile(folder, "../short"));
        assertNull(SchemReader.resolveFile(folder, "sub/short.schem"));
        assertNull(SchemReader.resolveFile(folder, ".schem"));
    }
}
