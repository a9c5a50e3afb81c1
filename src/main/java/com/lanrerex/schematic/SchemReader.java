/*
 * Reads Sponge `.schem` schematics, which are gzipped NBT, either into a full list of positioned
 * block states (`read`) or into a cheap summary for a picker (`readSummary`). It also finds, lists
 * and resolves schematic files on disk. Both readers take the same path: read NBT under a byte
 * cap, use the nested "Schematic" compound or the root, check the sizes with `validateDimensions`,
 * and take the palette and data from "Blocks" or from the top level. They then require
 * `decodeVarints` to return exactly width×height×length indices. `resolveFile` combines
 * `isSafeSchematicName` and `resolveExactInDir` so that any file it returns sits directly in the
 * canonical folder.
 */
package com.lanrerex.schematic;

import com.lanrerex.core.ChatRoutingPolicy;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.zip.GZIPInputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Parser for the Sponge `.schem` format.
 * Format overview:
 * <pre>
 *   File (gzipped NBT)
 *   ├─ Width, Height, Length
 *   ├─ Palette      (compound: blockstate-string → palette index int)
 *   └─ BlockData    (byte array: varint sequence indexing into palette)
 * </pre>
 * Blocks are read into a list of (relativePos, BlockState) tuples. Air blocks are omitted.
 */
public class SchemReader {

    /** Safety caps for untrusted `.schem` files. */
    public static final int MAX_SCHEM_DIMENSION = 1024;
    /**
     * Used only by validateDimensions: a 158×158×158 cube (3,944,312) passes, 159×159×159
     * (4,019,679) is rejected.
     */
    public static final long MAX_SCHEM_VOLUME = 4_000_000L;
    /**
     * 32 MiB (33,554,432 bytes) of decoded NBT; both readers pass it to NbtAccounter together with
     * a nesting depth of 512.
     */
    public static final long MAX_NBT_BYTES = 32L * 1024L * 1024L;

    /**
     * The first pass returns the first existing candidate that holds at least one `.schem` file;
     * the second returns the first existing candidate even if empty; otherwise ./schematics is
     * created and returned. Relative candidates resolve against the working directory and are
     * tried before the home-directory launcher folders.
     */
    public static File findSchematicsFolder() {
        String home = System.getProperty("user.home", ".");
        List<File> candidates = new ArrayList<>();
        candidates.add(new File("schematics"));
        candidates.add(new File("config/worldedit/schematics"));
        candidates.add(new File("run/schematics"));
        candidates.add(new File(home, "AppData/Roaming/.minecraft/schematics"));
        candidates.add(new File(home, ".minecraft/schematics"));
        candidates.add(new File(home, "Library/Application Support/minecraft/schematics"));
        for (File dir : candidates) {
            if (dir.exists() && dir.isDirectory()) {
                File[] schems = dir.listFiles(f -> f.isFile()
                        && f.getName().toLowerCase(Locale.ROOT).endsWith(".schem"));
                // listFiles returns null on an I/O error, which is treated like an empty folder.
                if (schems != null && schems.length > 0) return dir;
            }
        }
        for (File dir : candidates) {
            if (dir.exists() && dir.isDirectory()) return dir;
        }
        File fallback = new File("schematics");
        fallback.mkdirs();
        return fallback;
    }

    /**
     * relativePos is a 0-based x, y, z offset inside the schematic's width, height and length.
     */
    public record BlockEntry(BlockPos relativePos, BlockState state) {}

    public record SchemData(int width, int height, int length, List<BlockEntry> blocks) {}

    /** Lightweight info for the picker screen — no BlockState parsing, no full block list. */
    public record SchemSummary(
            String name, int width, int height, int length,
            long volume, int nonAirBlocks, int paletteSize,
            long fileSizeBytes, List<String> topMaterials) {}

    /** True if this token is safe to use as a plain file name inside the schematics folder. */
    public static boolean isSafeSchematicName(String nameOrPath) {
        // Whitespace is stripped through ChatRoutingPolicy before every check, so " .. " is
        // rejected the same as "..".
        if (nameOrPath == null) return false;
        String trimmed = ChatRoutingPolicy.stripUnicodeWhitespace(nameOrPath);
        if (trimmed.isEmpty() || ".".equals(trimmed) || "..".equals(trimmed)) {
            return false;
        }
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            // Rejects ASCII control characters and DEL anywhere in the name.
            if (c == 0 || c < 0x20 || c == 0x7F) {
                return false;
            }
        }
        // Any "..", slash, backslash or colon fails, so "a..b" is rejected too and the name can
        // never point at another directory or drive.
        if (trimmed.contains("..") || trimmed.indexOf('/') >= 0 || trimmed.indexOf('\\') >= 0
                || trimmed.indexOf(':') >= 0) {
            return false;
        }
        // Six is the length of ".schem"; a name that is only ".schem" leaves an empty base and is
        // rejected.
        String base = trimmed.toLowerCase(Locale.ROOT).endsWith(".schem")
                ? ChatRoutingPolicy.stripUnicodeWhitespace(trimmed.substring(0, trimmed.length() - 6))
                : trimmed;
        return !base.isEmpty() && !".".equals(base) && !"..".equals(base);
    }

    /** Dimension/volume limits for picker preview or build (hostile / corrupt files). */
    public static boolean validateDimensions(int w, int h, int len) {
        // Zero or negative sizes, e.g. from a missing tag defaulted to 0, fail here.
        if (w < 1 || h < 1 || len < 1) {
            return false;
        }
        if (w > MAX_SCHEM_DIMENSION || h > MAX_SCHEM_DIMENSION || len > MAX_SCHEM_DIMENSION) {
            return false;
        }
        try {
            // With every side at most 1024 the product is at most 2^30, so multiplyExact only
            // guards the arithmetic; 100×50×100 = 500,000 passes.
            long area = Math.multiplyExact((long) w, (long) h);
            long volume = Math.multiplyExact(area, (long) len);
            return volume > 0L && volume <= MAX_SCHEM_VOLUME;
        } catch (ArithmeticException e) {
            return false;
        }
    }

    public static String formatDimensions(int w, int h, int len) {
        // For example 16, 8, 32 gives "16×8×32".
        return w + "\u00d7" + h + "\u00d7" + len;
    }

    /** Read a schematic from a `.schem` file. Returns null if unreadable or over safety limits. */
    public static SchemData read(File file) {
        if (file == null || !file.isFile()) return null;
        try (FileInputStream fis = new FileInputStream(file);
             BufferedInputStream bis = new BufferedInputStream(fis);
             GZIPInputStream gis = new GZIPInputStream(bis);
             DataInputStream dis = new DataInputStream(gis)) {

            // Exceeding the byte cap or depth throws, which the catch below turns into null.
            CompoundTag root = NbtIo.read(dis, new NbtAccounter(MAX_NBT_BYTES, 512));
            if (root == null) return null;

            // Some files nest everything under "Schematic"; others are flat.
            CompoundTag container = root.getCompound("Schematic").isPresent()
                    ? root.getCompoundOrEmpty("Schematic")
                    : root;

            // getInt is empty when a tag is missing or not an int, so such files are rejected
            // instead of being read with a size of 0.
            if (container.getInt("Width").isEmpty() || container.getInt("Height").isEmpty()
                    || container.getInt("Length").isEmpty()) {
                return null;
            }

            int w = container.getIntOr("Width", 0);
            int h = container.getIntOr("Height", 0);
            int l = container.getIntOr("Length", 0);
            if (!validateDimensions(w, h, l)) {
                System.err.println("[Lanrerex] Schematic dimensions out of safe bounds ("
                        + w + "x" + h + "x" + l + "): " + file.getName());
                return null;
            }
            // The casts to int below cannot overflow because validateDimensions capped the volume
            // at 4,000,000.
            long vol = (long) w * h * l;

            CompoundTag blockContainer;
            Map<Integer, BlockState> palette;
            byte[] blockData;

            // Inside "Blocks" the "Data" key is tried before "BlockData"; at the top level the
            // order is reversed.
            if (container.getCompound("Blocks").isPresent()) {
                // Palette + block data live inside the "Blocks" compound.
                blockContainer = container.getCompoundOrEmpty("Blocks");
                palette = readPalette(blockContainer);
                blockData = blockContainer.getByteArray("Data")
                        .or(() -> blockContainer.getByteArray("BlockData"))
                        .orElse(new byte[0]);
            } else {
                // Palette at top level.
                blockContainer = container;
                palette = readPalette(container);
                blockData = container.getByteArray("BlockData")
                        .or(() -> container.getByteArray("Data"))
                        .orElse(new byte[0]);
            }

            if (palette.isEmpty() || blockData.length == 0) return null;

            // decodeVarints stops after vol entries and ignores trailing bytes; too few bytes
            // gives a shorter array, which the next check rejects.
            int[] indices = decodeVarints(blockData, (int) vol);
            if (indices == null || indices.length != (int) vol) return null;
            // The capacity is capped at 4096 so a large, mostly-air schematic does not preallocate
            // millions of slots.
            List<BlockEntry> blocks = new ArrayList<>(Math.min((int) vol, 4096));
            BlockState air = Blocks.AIR.defaultBlockState();
            for (int y = 0; y < h; y++) {
                for (int z = 0; z < l; z++) {
                    for (int x = 0; x < w; x++) {
                        // x varies fastest, then z, then y; with w=4, l=3, the cell x=1, y=2, z=1
                        // is (2·3+1)·4+1 = 29.
                        int idx = (y * l + z) * w + x;
                        int pIdx = indices[idx];
                        // A five-byte varint whose last byte sets bit 31 decodes as negative; such
                        // cells are skipped.
                        if (pIdx < 0) continue;
                        // Indices missing from the palette count as air, as do unknown block ids
                        // that parseState turned into air.
                        BlockState state = palette.getOrDefault(pIdx, air);
                        if (state.isAir()) continue;
                        blocks.add(new BlockEntry(new BlockPos(x, y, z), state));
                    }
                }
            }
            return new SchemData(w, h, l, blocks);
        } catch (Exception exception) {
            // Any parse or I/O failure is logged with the file name and yields null.
            System.err.println("[Lanrerex] schem read error (" + file.getName() + "): " + exception.getMessage());
            return null;
        }
    }

    /**
     * Quick summary for the picker — reads the dimensions, the palette names and the block data,
     * but parses no BlockStates and does not allocate the full {@link BlockEntry} list.
     * Returns null on safety-limit violation or parse error.
     */
    public static SchemSummary readSummary(File file) {
        if (file == null || !file.isFile()) return null;
        try (FileInputStream fis = new FileInputStream(file);
             BufferedInputStream bis = new BufferedInputStream(fis);
             GZIPInputStream gis = new GZIPInputStream(bis);
             DataInputStream dis = new DataInputStream(gis)) {

            CompoundTag root = NbtIo.read(dis, new NbtAccounter(MAX_NBT_BYTES, 512));
            if (root == null) return null;
            CompoundTag container = root.getCompound("Schematic").isPresent()
                    ? root.getCompoundOrEmpty("Schematic")
                    : root;
            if (container.getInt("Width").isEmpty() || container.getInt("Height").isEmpty()
                    || container.getInt("Length").isEmpty()) {
                return null;
            }
            int w = container.getIntOr("Width", 0);
            int h = container.getIntOr("Height", 0);
            int l = container.getIntOr("Length", 0);
            if (!validateDimensions(w, h, l)) return null;
            long vol = (long) w * h * l;

            CompoundTag blockContainer = container.getCompound("Blocks").isPresent()
                    ? container.getCompoundOrEmpty("Blocks") : container;
            // Unlike read, a missing palette is rejected explicitly before the data is looked at.
            if (blockContainer.getCompound("Palette").isEmpty()) return null;
            CompoundTag paletteTag = blockContainer.getCompoundOrEmpty("Palette");
            Map<Integer, String> idToState = new HashMap<>();
            // Only block names are kept: "minecraft:oak_stairs[facing=north]" becomes
            // "minecraft:oak_stairs", and legacy grass is renamed so it counts with short_grass.
            for (String key : paletteTag.keySet()) {
                if (paletteTag.getInt(key).isPresent()) {
                    int id = paletteTag.getIntOr(key, -1);
                    if (id >= 0) {
                        idToState.put(id, normalizeLegacyBlockId(stripBlockStateProps(key)));
                    }
                }
            }

            // Same key precedence as read: "BlockData" first at the top level, "Data" first inside
            // "Blocks".
            byte[] blockData = blockContainer == container
                    ? blockContainer.getByteArray("BlockData")
                        .or(() -> blockContainer.getByteArray("Data"))
                        .orElse(new byte[0])
                    : blockContainer.getByteArray("Data")
                        .or(() -> blockContainer.getByteArray("BlockData"))
                        .orElse(new byte[0]);
            if (idToState.isEmpty() || blockData.length == 0) return null;

            int[] indices = decodeVarints(blockData, (int) vol);
            if (indices == null || indices.length != (int) vol) return null;

            int nonAir = 0;
            Map<String, Integer> matCount = new HashMap<>();
            // Indices missing from the map, including negative ones, are neither counted as
            // non-air nor as a material.
            for (int idx : indices) {
                String stateStr = idToState.get(idx);
                if (stateStr == null || isAirBlockName(stateStr)) continue;
                nonAir++;
                // Only the "minecraft:" namespace is shortened; other namespaces stay in the
                // material name.
                String shortName = stateStr.startsWith("minecraft:")
                        ? stateStr.substring("minecraft:".length()) : stateStr;
                matCount.merge(shortName, 1, Integer::sum);
            }

            // Sorted by count descending with ties broken by name, then cut to four entries such
            // as "stone×120".
            List<String> top = matCount.entrySet().stream()
                    .sorted(Map.Entry.<String, Integer>comparingByValue().reversed()
                            .thenComparing(Map.Entry::getKey))
                    .limit(4)
                    .map(e -> e.getKey() + "×" + e.getValue())
                    .toList();

            String cleanName = file.getName();
            if (cleanName.toLowerCase(Locale.ROOT).endsWith(".schem")) {
                cleanName = cleanName.substring(0, cleanName.length() - 6);
            }
            return new SchemSummary(
                    cleanName, w, h, l, vol, nonAir, idToState.size(), file.length(), top);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String stripBlockStateProps(String stateStr) {
        // Returns the text before the first '[', trimmed; null becomes an empty string.
        if (stateStr == null) return "";
        int bracketIdx = stateStr.indexOf('[');
        return (bracketIdx >= 0 ? stateStr.substring(0, bracketIdx) : stateStr).strip();
    }

    private static boolean isAirBlockName(String stateStr) {
        // Case-insensitive, and the three air kinds match with or without the minecraft namespace.
        String lower = stateStr.toLowerCase(Locale.ROOT);
        return "minecraft:air".equals(lower)
                || "minecraft:cave_air".equals(lower)
                || "minecraft:void_air".equals(lower)
                || "air".equals(lower)
                || "cave_air".equals(lower)
                || "void_air".equals(lower);
    }

    /** List `.schem` filenames (without extension) in `folder`, newest first. */
    public static List<String> listSchematics(File folder) {
        // Never returns null; a missing folder gives an empty list.
        List<String> list = new ArrayList<>();
        if (folder == null || !folder.exists() || !folder.isDirectory()) return list;
        File[] files = folder.listFiles(fx -> fx.isFile()
                && fx.getName().toLowerCase(Locale.ROOT).endsWith(".schem"));
        if (files != null) {
            // Newest first by lastModified.
            Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
            for (File f : files) {
                String n = f.getName();
                // The filter guarantees a ".schem" suffix in some letter case, so removing six
                // characters always strips exactly the extension.
                list.add(n.substring(0, n.length() - 6));
            }
        }
        return list;
    }

    /**
     * Resolve `nameOrPath` to a file inside `folder` only (no traversal outside the schematics dir).
     * Prefer exact filenames from {@link #listSchematics(File)} when possible.
     */
    public static File resolveFile(File folder, String nameOrPath) {
        // The raw input must pass the name check before any path is built from it.
        if (folder == null || !isSafeSchematicName(nameOrPath)) return null;
        String trimmed = ChatRoutingPolicy.stripUnicodeWhitespace(nameOrPath);
        try {
            // Canonicalizing resolves symlinks and relative parts, so later prefix and parent
            // checks compare real paths.
            File canonFolder = folder.getCanonicalFile();
            if (!canonFolder.exists() || !canonFolder.isDirectory()) return null;
            Path canonDir = canonFolder.toPath().normalize();

            String lower = trimmed.toLowerCase(Locale.ROOT);
            boolean hasExt = lower.endsWith(".schem");
            // "house" is tried as "house.schem"; "house.schem" is tried as is, and then as
            // "house.schem.schem".
            String primaryName = hasExt ? trimmed : trimmed + ".schem";
            File resolved = resolveExactInDir(canonFolder, canonDir, primaryName);
            if (resolved != null) {
                return resolved;
            }
            // Names given without the extension get only one attempt.
            if (!hasExt) {
                return null;
            }
            String doubleExtName = trimmed + ".schem";
            if (!isSafeSchematicName(doubleExtName)) {
                return null;
            }
            return resolveExactInDir(canonFolder, canonDir, doubleExtName);
        } catch (Exception e) {
            return null;
        }
    }

    private static File resolveExactInDir(File canonFolder, Path canonDir, String targetFileName) throws IOException {
        // Re-checked here because the callers may pass a name with the extension added.
        if (!isSafeSchematicName(targetFileName)) {
            return null;
        }
        Path candidate = canonDir.resolve(targetFileName).normalize();
        // The candidate must sit directly in the folder, not in a subfolder, and be a regular
        // file.
        if (candidate.startsWith(canonDir)
                && canonDir.equals(candidate.getParent())
                && Files.isRegularFile(candidate)) {
            // Canonicalizing again catches a symlink that points outside the folder; it fails the
            // second check and the search falls through to the case-insensitive scan.
            File resolved = candidate.toFile().getCanonicalFile();
            Path resolvedPath = resolved.toPath().normalize();
            if (resolvedPath.startsWith(canonDir)
                    && canonDir.equals(resolvedPath.getParent())
                    && resolved.isFile()) {
                return resolved;
            }
        }

        // Fall back to a case-insensitive match among the folder's .schem files.
        File[] allSchems = canonFolder.listFiles(f -> f.isFile()
                && f.getName().toLowerCase(Locale.ROOT).endsWith(".schem"));
        if (allSchems != null) {
            String targetLc = targetFileName.toLowerCase(Locale.ROOT);
            for (File item : allSchems) {
                // Each listed file is canonicalized and compared in lower case, so the target
                // "house.schem" matches "House.SCHEM"; the first hit in listFiles order wins.
                Path itemPath = item.getCanonicalFile().toPath().normalize();
                if (itemPath.startsWith(canonDir)
                        && canonDir.equals(itemPath.getParent())
                        && Files.isRegularFile(itemPath)
                        && itemPath.getFileName().toString().toLowerCase(Locale.ROOT).equals(targetLc)) {
                    return itemPath.toFile();
                }
            }
        }
        return null;
    }

    /**
     * Entries that are not ints or have negative ids are skipped; keys that parseState cannot
     * parse map to air, which read then drops.
     */
    private static Map<Integer, BlockState> readPalette(CompoundTag container) {
        Map<Integer, BlockState> map = new HashMap<>();
        if (container.getCompound("Palette").isEmpty()) return map;
        CompoundTag paletteTag = container.getCompoundOrEmpty("Palette");
        for (String key : paletteTag.keySet()) {
            if (paletteTag.getInt(key).isPresent()) {
                int id = paletteTag.getIntOr(key, -1);
                if (id >= 0) map.put(id, parseState(key));
            }
        }
        return map;
    }

    public static String normalizeLegacyBlockId(String blockId) {
        // Input is trimmed and null becomes ""; other ids keep their letter case.
        if (blockId == null) return "";
        String trimmed = blockId.trim();
        // The legacy id minecraft:grass is mapped to minecraft:short_grass.
        if ("minecraft:grass".equalsIgnoreCase(trimmed) || "grass".equalsIgnoreCase(trimmed)) {
            return "minecraft:short_grass";
        }
        return trimmed;
    }

    /** Parse a Minecraft block-state string like `minecraft:oak_stairs[facing=north,half=top]`. */
    private static BlockState parseState(String raw) {
        try {
            String blockId;
            String propsStr = null;
            // Properties are split off only when the string also ends with ']'; otherwise the
            // whole string is used as the id.
            int bracketIdx = raw.indexOf('[');
            if (bracketIdx >= 0 && raw.endsWith("]")) {
                blockId = raw.substring(0, bracketIdx);
                propsStr = raw.substring(bracketIdx + 1, raw.length() - 1);
            } else {
                blockId = raw;
            }
            Identifier id = Identifier.tryParse(normalizeLegacyBlockId(blockId));
            Block block = id != null ? BuiltInRegistries.BLOCK.getOptional(id).orElse(null) : null;
            // Unknown or unparsable ids become air, so read leaves those cells out.
            if (block == null) return Blocks.AIR.defaultBlockState();
            BlockState state = block.defaultBlockState();
            if (propsStr == null || propsStr.isEmpty()) return state;
            for (String pair : propsStr.split(",")) {
                int eqIdx = pair.indexOf('=');
                // Skips pairs with no name or no value, such as "=north" or "facing=".
                if (eqIdx <= 0 || eqIdx >= pair.length() - 1) continue;
                String propName = pair.substring(0, eqIdx).trim();
                String propVal = pair.substring(eqIdx + 1).trim();
                // Property names the block does not have are ignored.
                for (Property<?> prop : state.getProperties()) {
                    if (prop.getName().equals(propName)) {
                        state = applyProperty(state, prop, propVal);
                        break;
                    }
                }
            }
            return state;
        } catch (Exception exception) {
            // Any failure while parsing falls back to air rather than failing the whole palette.
            return Blocks.AIR.defaultBlockState();
        }
    }

    /**
     * The type parameter binds the property's value type so setValue type-checks; a value the
     * property rejects, e.g. facing=up on stairs, leaves the state unchanged.
     */
    private static <T extends Comparable<T>> BlockState applyProperty(BlockState state, Property<T> prop, String rawVal) {
        Optional<T> parsed = prop.getValue(rawVal);
        return parsed.map(val -> state.setValue(prop, val)).orElse(state);
    }

    /** Decode a Minecraft-style LEB128 varint stream (max 5 bytes per entry). */
    public static int[] decodeVarints(byte[] data, int maxEntries) {
        // Null data or a negative limit yields null; a limit of 0 yields an empty array.
        if (data == null || maxEntries < 0) return null;
        int[] out = new int[maxEntries];
        int count = 0;
        int i = 0;
        while (i < data.length && count < out.length) {
            int val = 0;
            int shift = 0;
            boolean terminated = false;
            while (i < data.length) {
                byte b = data[i++];
                // Seven bits per byte, low group first: bytes 0xAC 0x02 give 44 | (2 << 7) = 300.
                val |= (b & 0x7F) << shift;
                if ((b & 0x80) == 0) {
                    terminated = true;
                    break;
                }
                shift += 7;
                // Past shift 28 a sixth byte would be needed, so such data is rejected.
                if (shift > 28) return null;
            }
            // Data that ends in the middle of a varint is rejected.
            if (!terminated) return null;
            out[count++] = val;
        }
        // A shorter copy is returned when the data ran out early; both readers reject that length
        // mismatch.
        return count == out.length ? out : Arrays.copyOf(out, count);
    }
}
