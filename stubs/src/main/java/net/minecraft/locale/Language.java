// Stand-in for Minecraft in this project: en_us translations from every classpath assets/<ns>/lang/en_us.json.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class Language {
    private static final Pattern LANG_FILE = Pattern.compile("assets/[^/]+/lang/en_us\\.json");
    private static volatile Language instance;
    private final Map<String, String> translations;

    private Language(Map<String, String> translations) {
        this.translations = translations;
    }

    public static Language getInstance() {
        if (instance == null) {
            synchronized (Language.class) {
                if (instance == null) instance = load();
            }
        }
        return instance;
    }

    public String getOrDefault(String key) {
        String found = translations.get(key);
        // Minecraft's getOrDefault returns the key itself for a missing translation; here an item,
        // block or entity key under minecraft is turned into words instead, so block.minecraft.tnt
        // gives Tnt, not the game's TNT.
        return found != null ? found : nameFromId(key);
    }

    /** Minecraft's own language file is not here: its item, block and entity names read from their ids. */
    private static String nameFromId(String key) {
        String[] parts = key.split("\\.");
        // Anything other than exactly three dot-separated parts, such as
        // item.minecraft.potion.effect.water, or another namespace or category, comes back
        // unchanged.
        if (parts.length != 3 || !"minecraft".equals(parts[1]) || !Set.of("item", "block", "entity").contains(parts[0])) {
            return key;
        }
        StringBuilder name = new StringBuilder();
        for (String word : parts[2].split("_")) {
            if (!word.isEmpty()) {
                name.append(name.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return name.toString();
    }

    private static Language load() {
        Map<String, String> map = new HashMap<>();
        ClassLoader loader = Language.class.getClassLoader();
        try {
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) scanUrl(roots.nextElement(), map);
        } catch (IOException ignored) {
            // Nothing found on this path; the class path scan below still runs.
        }
        // Translations come from the class path here rather than from resource packs; a lang file
        // can be read both through the resource roots and again here, and a key found in several
        // files keeps the value read last.
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (entry.isEmpty()) continue;
            File f = new File(entry);
            if (f.isDirectory()) scanDirectory(f.toPath().resolve("assets"), map);
            else if (f.isFile()) scanJar(f, map);
        }
        return new Language(map);
    }

    private static void scanUrl(URL url, Map<String, String> map) {
        try {
            if ("file".equals(url.getProtocol())) {
                scanDirectory(Path.of(url.toURI()), map);
            } else {
                URLConnection conn = url.openConnection();
                if (conn instanceof JarURLConnection jar) scanJar(new File(jar.getJarFileURL().toURI()), map);
            }
        } catch (Exception ignored) {
            // An unreadable location contributes no translations.
        }
    }

    private static void scanDirectory(Path assets, Map<String, String> map) {
        if (!Files.isDirectory(assets)) return;
        try (Stream<Path> namespaces = Files.list(assets)) {
            namespaces.map(ns -> ns.resolve("lang").resolve("en_us.json")).filter(Files::isRegularFile).forEach(p -> {
                try (InputStream in = Files.newInputStream(p)) {
                    readJson(in, map);
                } catch (IOException ignored) {
                    // Skip an unreadable file.
                }
            });
        } catch (IOException ignored) {
            // Skip an unreadable directory.
        }
    }

    private static void scanJar(File file, Map<String, String> map) {
        try (JarFile jar = new JarFile(file)) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry e = entries.nextElement();
                if (LANG_FILE.matcher(e.getName()).matches()) {
                    try (InputStream in = jar.getInputStream(e)) {
                        readJson(in, map);
                    }
                }
            }
        } catch (IOException ignored) {
            // Not a jar or unreadable.
        }
    }

    private static void readJson(InputStream in, Map<String, String> map) throws IOException {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject obj = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                if (e.getValue().isJsonPrimitive()) map.put(e.getKey(), e.getValue().getAsString());
            }
        } catch (RuntimeException e) {
            // Malformed JSON contributes nothing.
        }
    }
}
