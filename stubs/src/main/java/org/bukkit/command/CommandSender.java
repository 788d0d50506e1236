// Stand-in for the Paper API: only what EvveVel calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/** Someone who can run commands and read messages. */
public interface CommandSender extends Audience {

    /** Sends a plain chat message. */
    void sendMessage(String message);

    /** The sender's name. */
    String getName();
}
