// Stand-in for Bukkit's BukkitObjectInputStream: only called members.
package org.bukkit.util.io;

import java.io.*;

/** Plain Java serialisation. */
public class BukkitObjectInputStream extends ObjectInputStream {
    public BukkitObjectInputStream(InputStream in) throws IOException { super(in); }
}
