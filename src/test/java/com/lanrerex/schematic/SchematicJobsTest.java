/*
 * Runs the schematic chat commands and the folder watcher end to end through one shared
 * HostSession, on real gzip NBT files in the relative schematics folder. Each test writes its
 * files with writeSchem, which records every path in files so that deleteFiles removes them after
 * the test, even when an assertion fails. Commands answer through the string session.run returns.
 * Watcher notices need ticks, so waitForNotice keeps ticking and gathers everything printed until
 * the wanted notice shows. The SchemWatcher singleton and its known names last across tests, and
 * every test uses different file names.
 */
package com.lanrerex.schematic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrerex.HostSession;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The schematic jobs as a player types them, on files in the working directory's schematics folder. */
class SchematicJobsTest {
    private static HostSession session;
    private final Path folder = Path.of("schematics");
    private final List<Path> files = new ArrayList<>();
    /**
     * The path of the latest writeSchem call. The watcher test saves and restores it so that its
     * delete removes jobs_watched and not jobs_later.
     */
    private Path file;

    @BeforeAll
    static void start() {
        session = new HostSession();
    }

    @AfterEach
    void deleteFiles() throws Exception {
        for (Path written : files) {
            // deleteIfExists is needed because the watcher test deletes jobs_watched itself, and
            // that path is listed twice after being written twice.
            Files.deleteIfExists(written);
        }
    }

    /** Writes a 2x1x2 Sponge v2 schematic: air, an oak log and two stone blocks. */
    private Path writeSchem(String name) throws Exception {
        CompoundTag palette = new CompoundTag();
        palette.putInt("minecraft:air", 0);
        palette.putInt("minecraft:oak_log[axis=x]", 1);
        palette.putInt("minecraft:stone", 2);
        CompoundTag root = new CompoundTag();
        root.put("Palette", palette);
        // One palette index per block, for 2×1×2 = 4 blocks. Every index is below 128, so each
        // fits in one varint byte. Without the air, scheminfo counts 3 blocks: stone×2 and
        // oak_log×1.
        root.putByteArray("BlockData", new byte[]{0, 1, 2, 2});
        root.putShort("Width", (short) 2);
        root.putShort("Height", (short) 1);
        root.putShort("Length", (short) 2);
        Files.createDirectories(folder);
        file = folder.resolve(name + ".schem");
        files.add(file);
        // Writing the same name again overwrites the file, which the watcher test relies on to
        // rewrite jobs_watched.
        NbtIo.writeCompressed(root, file);
        return file;
    }

    /** Ticks the server (with short sleeps for the watcher thread) until the player is told {@code text}. */
    private static String waitForNotice(String text) throws InterruptedException {
        StringBuilder seen = new StringBuilder();
        // At most 100 rounds of 50 ms, about 5 seconds, before giving up. The full transcript is
        // returned either way, so a failing assertion shows it as its message.
        for (int i = 0; i < 100 && seen.indexOf(text) < 0; i++) {
            Thread.sleep(50);
            seen.append(session.run("tick")).append('\n');
        }
        return seen.toString();
    }

    @Test
    void schemlistAndScheminfoReadTheFolder() throws Exception {
        assertEquals(new File("schematics").getCanonicalFile(), SchemWatcher.getInstance().getFolder().getCanonicalFile());
        writeSchem("jobs_hut");

        String list = session.run("/lanrerex schemlist");
        assertTrue(list.contains("Folder: " + SchemWatcher.getInstance().getFolder().getAbsolutePath()), list);
        assertTrue(list.contains("schematic(s): ") && list.contains("jobs_hut"), list);

        String info = session.run("/lanrerex scheminfo jobs_hut.schem");
        assertTrue(info.contains("jobs_hut: 2×1×2, 3 blocks, 1 KB. Materials: stone×2, oak_log×1"), info);
        assertTrue(info.contains("[◈ 3D Preview] [Build]"), info);
    }

    @Test
    void unknownNameIsRefusedWithTheFolderList() throws Exception {
        writeSchem("jobs_tower");
        String out = session.run("/lanrerex scheminfo no_such_building");
        assertTrue(out.contains("Schematic not found: no_such_building"), out);
        assertTrue(out.contains("Available: ") && out.contains("jobs_tower"), out);
    }

    @Test
    void unsafeNamesAndUnreadableFilesAreRefused() throws Exception {
        // A name that climbs out of the folder is refused as unknown, not read.
        String out = session.run("/lanrerex scheminfo ../pom");
        assertTrue(out.contains("Schematic not found: ../pom"), out);
        // A gzip NBT file without a size is named as invalid.
        Path broken = folder.resolve("jobs_broken.schem");
        files.add(broken);
        NbtIo.writeCompressed(new CompoundTag(), broken);
        // The name is given without .schem, yet the expected reply names jobs_broken.schem with
        // the extension.
        out = session.run("/lanrerex scheminfo jobs_broken");
        assertTrue(out.contains("Not a valid schematic: jobs_broken.schem"), out);
    }

    @Test
    void watcherTellsThePlayerWhenAFileIsAddedAndRemoved() throws Exception {
        assertTrue(SchemWatcher.getInstance().isRunning());
        writeSchem("jobs_watched");
        String added = waitForNotice("New schematic detected: jobs_watched");
        assertTrue(added.contains("[Lanrerex] New schematic detected: jobs_watched — use /lanrerex buildchem jobs_watched"), added);

        // Another file type is ignored and a rewritten schematic is not announced again; the
        // notice for a later schematic shows both events were already seen.
        Path notes = folder.resolve("jobs_notes.txt");
        files.add(notes);
        Files.writeString(notes, "not a schematic");
        // Rewrites jobs_watched in place. This also moves file to that path and adds it to files a
        // second time.
        writeSchem("jobs_watched");
        Path watched = file;
        writeSchem("jobs_later");
        String later = waitForNotice("New schematic detected: jobs_later");
        // The first jobs_watched notice was consumed by the earlier wait. Any mention of it in
        // this transcript would therefore be a second announcement.
        assertFalse(later.contains("jobs_notes") || later.contains("jobs_watched"), later);
        // writeSchem("jobs_later") replaced file, so it is pointed back at jobs_watched before the
        // delete below.
        file = watched;

        Files.delete(file);
        String removed = waitForNotice("Schematic removed: jobs_watched");
        assertTrue(removed.contains("[Lanrerex] Schematic removed: jobs_watched"), removed);
        // Removing the file also drops its name from the watcher's known set.
        assertFalse(SchemWatcher.getInstance().getKnown().contains("jobs_watched"));
    }
}
