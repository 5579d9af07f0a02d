// Stand-in for Bukkit's Chunk: only called members.
package org.bukkit;

public class Chunk {
    private boolean forceLoaded;

    Chunk() {}

    public boolean isForceLoaded() { return forceLoaded; }
    public void setForceLoaded(boolean forced) { forceLoaded = forced; }
}
