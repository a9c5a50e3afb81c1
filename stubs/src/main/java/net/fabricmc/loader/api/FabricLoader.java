// Stand-in for Fabric Loader: the loader's view of the game directories.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Path gameDir = Path.of("").toAbsolutePath();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** The game directory: the working directory the game was started in (tests: target/test-game). */
    public Path getGameDir() {
        return gameDir;
    }

    /** The game directory's config folder, or the folder the setting lanrerex.config.dir names (tests use a temporary one). */
    public Path getConfigDir() {
        String dir = System.getProperty("lanrerex.config.dir");
        return dir != null ? Path.of(dir).toAbsolutePath() : gameDir.resolve("config");
    }
}
