// Stand-in for the Paper API: only what EvveVel calls.
package org.bukkit.event;

/** Something that happened on the server, passed to listeners. */
public abstract class Event {
}
