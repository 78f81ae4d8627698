package com.me.devicemanagement.onpremise.server.wintre.api.v1;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

/**
 * One temp copy of the shipped server_home for the whole test JVM (the module keeps its paths in
 * static fields), and a fresh in-memory database on demand.
 */
public final class TestHome {
    public static final Path HOME;
    private static final AtomicInteger DATABASES = new AtomicInteger();

    static {
        try {
            HOME = Files.createTempDirectory("wintre_home");
            // nginx started as root serves as another user, which must reach the docs
            HOME.toFile().setReadable(true, false);
            HOME.toFile().setExecutable(true, false);
            Path shipped = Paths.get("server_home").toAbsolutePath();
            try (Stream<Path> paths = Files.walk(shipped)) {
                for (Path path : (Iterable<Path>) paths::iterator) {
                    Path target = HOME.resolve(shipped.relativize(path).toString());
                    if (Files.isDirectory(path)) Files.createDirectories(target);
                    else Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("server.home", HOME.toString());
        freshDatabase();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try (Stream<Path> paths = Files.walk(HOME)) {
                paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            } catch (IOException ignored) {
                // a leftover temp folder does no harm
            }
        }));
    }

    private TestHome() {
    }

    public static Path file(String relativePath) {
        return HOME.resolve(relativePath);
    }

    public static void freshDatabase() {
        System.setProperty("persistence.url", "jdbc:h2:mem:wintre" + DATABASES.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
    }
}
