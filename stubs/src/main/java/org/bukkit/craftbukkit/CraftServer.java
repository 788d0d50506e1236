// Server stand-in: loads one plugin and plays the server around it, driven by console lines.
package org.bukkit.craftbukkit;

import java.io.*;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.*;

import io.papermc.paper.plugin.configuration.PluginMeta;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.World.Environment;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.*;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.plugin.messaging.PluginMessageListenerRegistration;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/** A server running one plugin over a server folder; see {@link #console} for what it understands. */
public final class CraftServer {

    private static final List<String> MOD_CHANNELS = List.of("evvevel:sync_request",
            "evvevel:sync_response", "evvevel:sync_progress", "evvevel:server_installed");
    /** Nothing here changes a player's height. */
    private static final double Y = 64;

    final Path dir;
    final PrintStream out;
    /** Kept by name, so a player who rejoins does not overwrite his earlier files. */
    final Map<String, Integer> sentCounts = new ConcurrentHashMap<>();
    private final List<World> worlds = new ArrayList<>();
    private final List<CraftPlayer> players = new CopyOnWriteArrayList<>();
    private final CraftScheduler scheduler = new CraftScheduler();
    private final Events events = new Events();
    private final Channels channels = new Channels();
    private final Map<String, String> usages = new HashMap<>();
    private final CommandSender console = new Console();
    private final AtomicBoolean stopped = new AtomicBoolean();
    private volatile JavaPlugin plugin;

    private CraftServer(Path dir, PrintStream out) {
        this.dir = dir;
        this.out = out;
    }

    /** Loads the worlds and the plugin, enables it, and returns once onEnable has finished. */
    public static CraftServer start(Path serverDir, ClassLoader pluginLoader, PrintStream out) throws IOException {
        CraftServer server = new CraftServer(serverDir, out);
        Bukkit.setServer(server);
        try {
            server.load(pluginLoader);
            return server;
        } catch (IOException | RuntimeException | Error e) {
            server.stop();
            throw e;
        } catch (Exception e) {
            server.stop();
            throw new IOException("Could not start the plugin", e);
        }
    }

    private void load(ClassLoader loader) throws Exception {
        addWorld("world", Environment.NORMAL);
        addWorld("world_nether", Environment.NETHER);
        addWorld("world_the_end", Environment.THE_END);
        Map<?, ?> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("The plugin has no plugin.yml");
            yml = new Yaml().load(in);
        }
        String name = String.valueOf(yml.get("name"));
        Map<String, PluginCommand> commands = new HashMap<>();
        if (yml.get("commands") instanceof Map<?, ?> declared) {
            for (Map.Entry<?, ?> e : declared.entrySet()) {
                String cmd = String.valueOf(e.getKey());
                commands.put(cmd, new PluginCommand(cmd));
                Object usage = e.getValue() instanceof Map<?, ?> m ? m.get("usage") : null;
                usages.put(cmd, usage != null ? usage.toString() : "/<command>");
            }
        }
        JavaPlugin p = (JavaPlugin) Class.forName(String.valueOf(yml.get("main")), true, loader)
                .getDeclaredConstructor().newInstance();
        call(p, "init", new Class<?>[] {PluginMeta.class, File.class, ClassLoader.class, Logger.class, Map.class},
                new Meta(name, String.valueOf(yml.get("version"))), dir.resolve("plugins/" + name).toFile(),
                loader, logger(name), commands);
        plugin = p;
        out.println("[server] Enabling " + name);
        onMain(() -> call(p, "setEnabled", new Class<?>[] {boolean.class}, true));
    }

    private void addWorld(String name, Environment env) {
        if (Files.isDirectory(dir.resolve(name))) addWorld(new CraftWorld(this, name, env));
    }

    private void addWorld(World world) {
        worlds.add(world);
        out.println("[server] Loaded world '" + world.getName() + "' (" + world.getKey() + ")");
    }

    /** The components' accessors are the interface's getters. */
    private record Meta(String getName, String getVersion) implements PluginMeta {}

    /** A logger of its own (not in the global registry), printing {@code [LEVEL] [name] message}. */
    private Logger logger(String name) {
        SimpleFormatter formatter = new SimpleFormatter();
        Logger log = new Logger(name, null) {
            @Override
            public void log(LogRecord r) {
                if (!isLoggable(r.getLevel())) return;
                synchronized (out) {
                    out.println("[" + r.getLevel() + "] [" + name + "] " + formatter.formatMessage(r));
                    if (r.getThrown() != null) r.getThrown().printStackTrace(out);
                }
                super.log(r); // still feeds handlers someone adds
            }
        };
        log.setUseParentHandlers(false);
        return log;
    }

    /** Calls a package-private host hook of JavaPlugin, passing on what it throws. */
    private static Object call(JavaPlugin p, String method, Class<?>[] types, Object... args) throws Exception {
        Method m = JavaPlugin.class.getDeclaredMethod(method, types);
        m.setAccessible(true);
        try {
            return m.invoke(p, args);
        } catch (InvocationTargetException e) {
            throw rethrow(e.getCause());
        }
    }

    /** Runs the step on the main thread and waits, passing on what it throws. */
    private void onMain(Callable<?> step) throws Exception {
        try {
            scheduler.main.submit(step).get();
        } catch (ExecutionException e) {
            throw rethrow(e.getCause());
        }
    }

    private static Exception rethrow(Throwable t) {
        if (t instanceof Error e) throw e;
        return (Exception) t;
    }

    /**
     * Runs one console line on the main thread and waits for it: {@code join NAME [mod]},
     * {@code move NAME X Z [WORLD]}, {@code request NAME FILE}, {@code quit NAME},
     * {@code load NAME}, {@code unload NAME}, a plugin command such as {@code mapsync ARGS}, or
     * {@code stop}.
     */
    public void console(String line) {
        String[] w = line.trim().split("\\s+");
        if (w[0].isEmpty()) return;
        if (w[0].equals("stop")) {
            stop();
            return;
        }
        try {
            onMain(() -> run(w));
        } catch (Refused e) {
            out.println("[server] " + e.getMessage());
        } catch (Exception e) {
            synchronized (out) {
                out.println("[server] '" + line + "' failed:");
                e.printStackTrace(out);
            }
        }
    }

    /** A console line the server turns down; printed without a stack trace. */
    private static final class Refused extends RuntimeException {
        Refused(String message) {
            super(message, null, false, false);
        }
    }

    private Void run(String[] w) throws IOException {
        switch (w[0]) {
            case "join" -> join(w[1], w.length > 2 && w[2].equals("mod"));
            case "move" -> move(online(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]),
                    w.length > 4 ? world(w[4]) : null);
            case "request" -> receive(online(w[1]), "evvevel:sync_request", Files.readAllBytes(Path.of(w[2])));
            case "quit" -> quit(online(w[1]));
            case "load" -> loadWorld(w[1]);
            case "unload" -> unloadWorld(world(w[1]));
            default -> command(w);
        }
        return null;
    }

    private void join(String name, boolean mod) {
        if (find(name) != null) throw new Refused(name + " is already online");
        CraftPlayer p = new CraftPlayer(this, name, new Location(worlds.isEmpty() ? null : worlds.get(0), 0, Y, 0));
        players.add(p);
        out.println("[server] " + name + " joined" + (mod ? " with the mod" : ""));
        events.fire(new PlayerJoinEvent(p));
        for (String channel : mod ? MOD_CHANNELS : List.<String>of()) {
            p.channels.add(channel);
            events.fire(new PlayerRegisterChannelEvent(p, channel));
        }
    }

    private void move(CraftPlayer p, int x, int z, World to) {
        Location from = p.getLocation();
        World world = to != null ? to : from.getWorld();
        Location dest = new Location(world, x, Y, z);
        events.fire(world == from.getWorld() ? new PlayerMoveEvent(p, from, dest) : new PlayerTeleportEvent(p, from, dest));
        // The player ends up at dest even if a handler cancels the event or sets another target,
        // unlike CraftBukkit, which follows getTo() and keeps the player in place on a cancelled
        // move.
        p.location = dest;
    }

    private void receive(CraftPlayer p, String channel, byte[] data) {
        for (PluginMessageListenerRegistration r : channels.incoming) {
            if (r.getChannel().equals(channel)) r.getListener().onPluginMessageReceived(channel, p, data);
        }
    }

    private void quit(CraftPlayer p) {
        events.fire(new PlayerQuitEvent(p));
        p.online = false;
        players.remove(p);
        out.println("[server] " + p.getName() + " left");
    }

    /** Loads the folder as a world while the server runs, as a server loads a world beyond the vanilla three. */
    private void loadWorld(String name) {
        if (!Files.isDirectory(dir.resolve(name))) throw new Refused("No world folder: " + name);
        if (worlds.stream().anyMatch(w -> w.getName().equals(name))) throw new Refused(name + " is already loaded");
        World world = new CraftWorld(this, name, Environment.NORMAL, name.toLowerCase(Locale.ROOT));
        addWorld(world);
        events.fire(new WorldLoadEvent(world));
    }

    private void unloadWorld(World world) {
        // The world is removed even if the event is cancelled, players are in it or it is the
        // first world, all cases in which CraftBukkit's unloadWorld refuses.
        events.fire(new WorldUnloadEvent(world));
        worlds.remove(world);
        out.println("[server] Unloaded world '" + world.getName() + "'");
    }

    private void command(String[] w) {
        PluginCommand cmd = plugin.getCommand(w[0]);
        if (cmd == null) throw new Refused("Unknown command: " + String.join(" ", w));
        CommandExecutor executor = cmd.getExecutor();
        if (executor == null || !executor.onCommand(console, cmd, w[0], Arrays.copyOfRange(w, 1, w.length))) {
            console.sendMessage(usages.get(w[0]).replace("<command>", w[0]));
        }
    }

    private CraftPlayer find(String name) {
        return players.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    private CraftPlayer online(String name) {
        CraftPlayer p = find(name);
        if (p == null) throw new Refused(name + " is not online");
        return p;
    }

    private World world(String name) {
        return worlds.stream().filter(w -> w.getName().equals(name)).findFirst()
                .orElseThrow(() -> new Refused("Unknown world: " + name));
    }

    boolean canSend(Plugin plugin, String channel) {
        return channels.outgoing.contains(Map.entry(plugin, channel));
    }

    /** The plugin loaded at start. */
    public JavaPlugin plugin() {
        return plugin;
    }

    /** Disables the plugin, stops the threads and clears the running server; repeat calls do nothing. */
    public void stop() {
        if (!stopped.compareAndSet(false, true)) return;
        JavaPlugin p = plugin;
        try {
            if (p != null && p.isEnabled()) {
                out.println("[server] Disabling " + p.getName());
                onMain(() -> call(p, "setEnabled", new Class<?>[] {boolean.class}, false));
            }
        } catch (Exception e) {
            p.getLogger().log(Level.SEVERE, "Error while disabling", e);
        }
        // No world is saved on stop, unlike a real server, which saves its worlds while shutting
        // down.
        scheduler.shutdown();
        Bukkit.setServer(null);
        out.println("[server] Stopped");
    }

    // What Bukkit's static methods hand out.

    /** The loaded worlds: world, world_nether, world_the_end, if their folders exist, then those loaded since. */
    public List<World> getWorlds() {
        return Collections.unmodifiableList(worlds);
    }

    /** The players online now. */
    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(players);
    }

    /** The online player with this id, or null. */
    public Player getPlayer(UUID id) {
        return players.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /** Registers listeners. */
    public PluginManager getPluginManager() {
        return events;
    }

    /** The tick scheduler. */
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /** The plugin channel registry. */
    public Messenger getMessenger() {
        return channels;
    }

    /** {@code view-distance} from server.properties, else 10. */
    public int getViewDistance() {
        Properties props = new Properties();
        Path file = dir.resolve("server.properties");
        if (Files.exists(file)) {
            try (Reader in = Files.newBufferedReader(file)) {
                props.load(in);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return Integer.parseInt(props.getProperty("view-distance", "10").trim());
    }

    /** Event handlers, each called for events of exactly its parameter's class. */
    private static final class Events implements PluginManager {
        private record Registered(Class<?> type, Method method, Listener listener, Plugin plugin) {}

        private final List<Registered> handlers = new CopyOnWriteArrayList<>();

        @Override
        public void registerEvents(Listener listener, Plugin plugin) {
            // Only public methods, inherited ones included, are scanned, and priority and
            // ignoreCancelled are not read, unlike Bukkit, which also picks up the listener
            // class's own non-public @EventHandler methods and honours both settings.
            for (Method m : listener.getClass().getMethods()) {
                if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1
                        && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                    m.setAccessible(true); // the listener's class need not be public
                    handlers.add(new Registered(m.getParameterTypes()[0], m, listener, plugin));
                }
            }
        }

        void fire(Event event) {
            // Handlers run in the order they were registered, whether or not their plugin is
            // enabled, unlike Bukkit, which orders them by EventPriority and skips handlers of
            // plugins that are not enabled.
            for (Registered h : handlers) {
                if (h.type() != event.getClass()) continue;
                try {
                    h.method().invoke(h.listener(), event);
                } catch (ReflectiveOperationException e) {
                    h.plugin().getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName()
                            + " to " + h.method().getName(), e instanceof InvocationTargetException ? e.getCause() : e);
                }
            }
        }
    }

    /** Which plugin listens on, or may send on, which channel. */
    private static final class Channels implements Messenger {
        final List<PluginMessageListenerRegistration> incoming = new CopyOnWriteArrayList<>();
        final Set<Map.Entry<Plugin, String>> outgoing = ConcurrentHashMap.newKeySet();

        @Override
        public PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin plugin, String channel,
                PluginMessageListener listener) {
            // No channel name is checked and a repeated registration is simply added again, unlike
            // Bukkit's StandardMessenger, which throws for invalid, reserved or already registered
            // channels.
            PluginMessageListenerRegistration r = new PluginMessageListenerRegistration(plugin, channel, listener);
            incoming.add(r);
            return r;
        }

        @Override
        public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
            outgoing.add(Map.entry(plugin, channel));
        }

        @Override
        public void unregisterIncomingPluginChannel(Plugin plugin) {
            incoming.removeIf(r -> r.getPlugin() == plugin);
        }

        @Override
        public void unregisterOutgoingPluginChannel(Plugin plugin) {
            outgoing.removeIf(e -> e.getKey() == plugin);
        }
    }

    /** The console: its messages print as {@code [console] text}. */
    private final class Console implements CommandSender {
        @Override
        public void sendMessage(String message) {
            out.println("[console] " + message);
        }

        @Override
        public void sendMessage(Component message) {
            sendMessage(CraftPlayer.plain(message));
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    }
}
