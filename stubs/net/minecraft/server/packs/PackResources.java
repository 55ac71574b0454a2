// Stand-in for Minecraft's open pack (host class, not rebuilt): reads the files at the pack's root.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;

public interface PackResources extends AutoCloseable {
    /** The file at [path] below the pack's root, or null when the pack has none. */
    InputStream getRootResource(String... path) throws IOException;

    @Override
    void close();
}
