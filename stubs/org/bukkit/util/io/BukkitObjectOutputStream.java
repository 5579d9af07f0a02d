// Stand-in for Bukkit's BukkitObjectOutputStream: only called members.
package org.bukkit.util.io;

import java.io.*;

/** Plain Java serialisation. */
public class BukkitObjectOutputStream extends ObjectOutputStream {
    public BukkitObjectOutputStream(OutputStream out) throws IOException { super(out); }
}
