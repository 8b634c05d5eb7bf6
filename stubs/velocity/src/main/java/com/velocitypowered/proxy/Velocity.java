// Stand-in for the Velocity proxy's launcher: loads plugins/*.jar and reads console lines until `end`.
package com.velocitypowered.proxy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public final class Velocity {

    private Velocity() {
    }

    public static void main(String[] args) throws IOException {
        Path serverDir = Path.of("").toAbsolutePath();
        List<URL> jars = new ArrayList<>();
        Path plugins = serverDir.resolve("plugins");
        if (Files.isDirectory(plugins)) {
            try (Stream<Path> files = Files.list(plugins)) {
                for (Path jar : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".jar")).sorted()::iterator) {
                    jars.add(jar.toUri().toURL());
                }
            }
        }
        StandInProxy proxy = new StandInProxy(serverDir, System.out::println);
        // All plugin jars here share one URLClassLoader whose parent is the launcher's loader,
        // whereas Velocity gives each plugin its own class loader.
        proxy.loadPlugins(new URLClassLoader(jars.toArray(new URL[0]), Velocity.class.getClassLoader()));
        System.out.println("Proxy ready; players: join, say, tab, kick, quit; `end` stops it.");

        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null && !line.trim().equals("end")) {
            if (!line.isBlank()) {
                proxy.console(line);
            }
        }
        proxy.shutdown();
        System.exit(0);
    }
}
