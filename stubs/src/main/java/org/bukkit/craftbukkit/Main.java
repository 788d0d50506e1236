// Server stand-in: the console program, java -jar server-standin.jar PLUGIN_JAR SERVER_DIR.
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/** Runs a plugin jar on a server folder, reading console lines from stdin until {@code stop}. */
public final class Main {

    private Main() {}

    /** Entry point: {@code PLUGIN_JAR SERVER_DIR}. */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java -jar server-standin.jar PLUGIN_JAR SERVER_DIR");
            System.exit(2);
        }
        // The host's loader is the parent, so the plugin sees this jar's API and adventure classes.
        URLClassLoader loader = new URLClassLoader(new URL[] {Path.of(args[0]).toUri().toURL()},
                Main.class.getClassLoader());
        CraftServer server = CraftServer.start(Path.of(args[1]), loader, System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            server.console(line);
        }
        server.stop();
        System.exit(0);
    }
}
