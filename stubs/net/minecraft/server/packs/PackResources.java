// Stand-in for Minecraft's open pack (host class, not rebuilt): reads the files at the pack's root.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import net.minecraft.server.packs.resources.IoSupplier;

public interface PackResources extends AutoCloseable {
    /** The opener of the file at [path] below the pack's root, or null when the pack has none. */
    IoSupplier<InputStream> getRootResource(String... path) throws IOException;

    /** The pack's id, title and where it came from. */
    PackLocationInfo location();

    @Override
    void close();
}
