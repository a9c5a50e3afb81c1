/*
 * Watches one schematics folder for files ending in ".schem" and tells registered listeners when a
 * base name appears or disappears. A shared set of known names, seeded from
 * SchemReader.listSchematics, filters events: repeated create or modify notices for one file fire
 * ADDED once, and a delete fires REMOVED only for a name in the set. start registers a
 * WatchService and launches a daemon thread running runWatchLoop, and stop or the loop's own exit
 * tears that state down under lifecycleLock. Each loop keeps checking that the service it was
 * handed is still the current one, so a thread left over from an earlier start quits instead of
 * firing events.
 */
package com.lanrerex.schematic;

import java.io.File;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class SchemWatcher {

    /**
     * Volatile, so the double-checked locking in getInstance never hands another thread a
     * half-built watcher.
     */
    private static volatile SchemWatcher instance;

    public enum EventType { ADDED, REMOVED }
    public record SchemEvent(EventType type, String name) {}

    private final File folder;
    private final List<Consumer<SchemEvent>> listeners = new CopyOnWriteArrayList<>();
    private final Object lifecycleLock = new Object();
    private volatile WatchService watchService;
    private volatile Thread watchThread;
    private volatile boolean running = false;
    /**
     * Holds base names without the ".schem" suffix; a concurrent set because the watch thread
     * changes it while getKnown callers read it.
     */
    private final Set<String> known = ConcurrentHashMap.newKeySet();

    private SchemWatcher(File folder) {
        this.folder = folder;
        refreshKnown();
    }

    public static SchemWatcher getInstance() {
        SchemWatcher local = instance;
        if (local == null) {
            synchronized (SchemWatcher.class) {
                local = instance;
                if (local == null) {
                    local = new SchemWatcher(SchemReader.findSchematicsFolder());
                    instance = local;
                }
            }
        }
        return local;
    }

    /**
     * Bypasses the singleton, so each call gives an independent watcher on the given folder.
     */
    public static SchemWatcher createForTesting(File folder) {
        return new SchemWatcher(folder);
    }

    public File getFolder() {
        return folder;
    }

    public boolean isRunning() {
        return running;
    }

    public void addListener(Consumer<SchemEvent> l) {
        if (l != null) listeners.add(l);
    }

    public void clearListeners() {
        listeners.clear();
    }

    /**
     * Clear then addAll is not atomic, so a concurrent reader may briefly see an empty or partial
     * set.
     */
    private void refreshKnown() {
        known.clear();
        known.addAll(SchemReader.listSchematics(folder));
    }

    public void start() {
        synchronized (lifecycleLock) {
            if (running) return;

            if (!folder.exists()) {
                folder.mkdirs();
            }

            // Re-seeding means files added while stopped count as already known and never produce
            // ADDED.
            refreshKnown();

            WatchService activeService = null;
            try {
                activeService = FileSystems.getDefault().newWatchService();
                folder.toPath().register(
                        activeService,
                        StandardWatchEventKinds.ENTRY_CREATE,
                        StandardWatchEventKinds.ENTRY_DELETE,
                        StandardWatchEventKinds.ENTRY_MODIFY
                );
            } catch (Exception exception) {
                // Resetting the fields leaves the watcher stopped, so a later start can try again.
                running = false;
                watchService = null;
                closeWatchServiceQuietly(activeService);
                System.err.println("[Lanrerex] WatchService failed: " + exception.getMessage());
                return;
            }

            WatchService serviceForThread = activeService;
            // The thread gets its own service reference, which runWatchLoop compares against the
            // field to tell whether it is still current.
            Thread thread = new Thread(() -> runWatchLoop(serviceForThread), "Lanrerex-SchemWatcher");
            thread.setDaemon(true);
            watchService = activeService;
            watchThread = thread;
            // Set before thread.start so the loop's first condition check sees true.
            running = true;

            // If thread.start throws, the finally block rolls the fields back and closes the
            // service, and the throwable still propagates.
            boolean started = false;
            try {
                thread.start();
                started = true;
            } finally {
                if (!started) {
                    running = false;
                    watchService = null;
                    watchThread = null;
                    closeWatchServiceQuietly(activeService);
                }
            }

            System.out.println("[Lanrerex] Watching schematics: " + folder.getAbsolutePath());
        }
    }

    private void runWatchLoop(WatchService activeService) {
        try {
            while (running && watchService == activeService) {
                try {
                    // The 250 ms timeout lets the loop recheck running and the folder even when no
                    // events arrive.
                    WatchKey watchkey = activeService.poll(250, TimeUnit.MILLISECONDS);
                    if (watchkey == null) {
                        // A vanished folder ends the loop, which leaves the watcher stopped until
                        // start is called again.
                        if (!Files.isDirectory(folder.toPath())) break;
                        continue;
                    }

                    for (WatchEvent<?> watchevent : watchkey.pollEvents()) {
                        if (watchevent.kind() == StandardWatchEventKinds.OVERFLOW) {
                            // OVERFLOW means events were lost, so the set is rebuilt from disk; no
                            // events fire for the differences.
                            refreshKnown();
                            continue;
                        }

                        Object ctx = watchevent.context();
                        if (!(ctx instanceof Path path)) continue;
                        String fileName = path.getFileName().toString();
                        if (!fileName.toLowerCase(Locale.ROOT).endsWith(".schem")) continue;

                        // Strips the six characters of the suffix, so "Tower.SCHEM" gives "Tower".
                        String base = fileName.substring(0, fileName.length() - 6);

                        if (watchevent.kind() == StandardWatchEventKinds.ENTRY_CREATE
                                || watchevent.kind() == StandardWatchEventKinds.ENTRY_MODIFY) {
                            Path resolved = folder.toPath().resolve(path);
                            // known.add is false for a name already present, so a burst of MODIFY
                            // events while a file is written yields one ADDED; a directory named
                            // like a schematic is skipped.
                            if (Files.isRegularFile(resolved) && known.add(base)) {
                                fire(new SchemEvent(EventType.ADDED, base));
                            }
                        } else if (watchevent.kind() == StandardWatchEventKinds.ENTRY_DELETE) {
                            if (known.remove(base)) {
                                fire(new SchemEvent(EventType.REMOVED, base));
                            }
                        }
                    }
                    // A false reset means the key is no longer valid, so watching cannot continue.
                    if (!watchkey.reset()) break;
                } catch (ClosedWatchServiceException closedEx) {
                    return;
                } catch (InterruptedException interruptedEx) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (Exception ex) {
                    // Errors are logged and the loop goes on only while this service is still
                    // current.
                    if (running && watchService == activeService) {
                        System.err.println("[Lanrerex] Watch error: " + ex.getMessage());
                    } else {
                        return;
                    }
                }
            }
        } finally {
            synchronized (lifecycleLock) {
                // Shared fields are cleared only if they still belong to this loop, so a newer
                // start's service stays untouched.
                if (watchService == activeService) {
                    running = false;
                    watchService = null;
                }
                if (watchThread == Thread.currentThread()) {
                    watchThread = null;
                }
            }
            closeWatchServiceQuietly(activeService);
        }
    }

    /**
     * Also drops all listeners, so they must be added again after a restart. Closing the service
     * wakes a blocked poll; the interrupt backs that up, and the join waits at most one second. A
     * call from a listener on the watch thread skips the join rather than wait on itself.
     */
    public void stop() {
        WatchService serviceToClose;
        Thread oldThread;
        synchronized (lifecycleLock) {
            running = false;
            listeners.clear();
            serviceToClose = watchService;
            watchService = null;
            oldThread = watchThread;
            watchThread = null;
        }

        closeWatchServiceQuietly(serviceToClose);

        if (oldThread != null && oldThread != Thread.currentThread()) {
            oldThread.interrupt();
            try {
                oldThread.join(1000);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static void closeWatchServiceQuietly(WatchService service) {
        if (service != null) {
            try {
                service.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * A live read-only view that reflects later changes to the set.
     */
    public Set<String> getKnown() {
        return Collections.unmodifiableSet(known);
    }

    /**
     * Runs on the watch thread; a failing listener is ignored so the others still run and the loop
     * keeps going.
     */
    private void fire(SchemEvent ev) {
        for (Consumer<SchemEvent> l : listeners) {
            try {
                l.accept(ev);
            } catch (Exception ignored) {
            }
        }
    }
}
