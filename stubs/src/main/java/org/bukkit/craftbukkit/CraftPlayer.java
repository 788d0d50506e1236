// Server stand-in: a player driven from the console; what he receives is printed or saved.
package org.bukkit.craftbukkit;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.TranslationArgument;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** A player whose chat is printed and whose plugin messages are saved under {@code sent/}. */
public final class CraftPlayer implements Player {

    private static final Pattern PLACEHOLDER = Pattern.compile("%(?:(\\d+)\\$)?s");

    private final CraftServer server;
    private final String name;
    private final UUID id;
    // Set by the server as console lines move the player.
    final Set<String> channels = ConcurrentHashMap.newKeySet();
    volatile Location location;
    volatile boolean online = true;

    CraftPlayer(CraftServer server, String name, Location location) {
        this.server = server;
        this.name = name;
        // The id an offline-mode server gives this name.
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public Set<String> getListeningPluginChannels() {
        return Collections.unmodifiableSet(channels);
    }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!server.canSend(source, channel)) {
            throw new IllegalArgumentException("Plugin " + source.getName()
                    + " has not registered outgoing channel " + channel);
        }
        if (!online || !channels.contains(channel)) return;
        // Locked per player, so the numbering matches the order the files are written in.
        synchronized (this) {
            int seq = server.sentCounts.merge(name, 1, Integer::sum);
            String file = String.format("%05d-%s.bin", seq, channel);
            Path folder = server.dir.resolve("sent").resolve(name);
            try {
                Files.createDirectories(folder);
                Files.write(folder.resolve(file), message);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            server.out.println("[sent " + name + "] " + file + " (" + message.length + " bytes)");
        }
    }

    @Override
    public void sendMessage(String message) {
        // Like a real server, a player who has left no longer receives anything.
        if (online) server.out.println("[chat " + name + "] " + message);
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(plain(message));
    }

    /** A component as plain text: its own text or filled-in fallback, then its children's. */
    static String plain(Component component) {
        StringBuilder sb = new StringBuilder();
        if (component instanceof TextComponent text) {
            sb.append(text.content());
        } else if (component instanceof TranslatableComponent tr) {
            String format = tr.fallback() != null ? tr.fallback() : tr.key();
            List<TranslationArgument> args = tr.arguments();
            Matcher m = PLACEHOLDER.matcher(format);
            int next = 0;
            while (m.find()) {
                // %s takes the next argument in turn, %2$s names one.
                int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                String arg = i >= 0 && i < args.size() ? plain(args.get(i).asComponent()) : m.group();
                m.appendReplacement(sb, Matcher.quoteReplacement(arg));
            }
            m.appendTail(sb);
        }
        for (Component child : component.children()) {
            sb.append(plain(child));
        }
        return sb.toString();
    }
}
