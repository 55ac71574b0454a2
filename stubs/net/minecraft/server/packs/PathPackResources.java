// Stand-in for Minecraft's folder pack (host class, not rebuilt).
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.IoSupplier;

public class PathPackResources implements PackResources {
    private final Path root;

    private final PackLocationInfo location;

    public PathPackResources(Path root, PackLocationInfo location) {
        this.root = root;
        this.location = location;
    }

    @Override
    public PackLocationInfo location() {
        return location;
    }

    @Override
    public IoSupplier<InputStream> getRootResource(String... path) throws IOException {
        // The parts are joined and resolved as given; Minecraft's class checks each path segment
        // first.
        Path file = root.resolve(String.join("/", path));
        return Files.isRegularFile(file) ? () -> Files.newInputStream(file) : null;
    }

    @Override
    public void close() {
    }

    public static class PathResourcesSupplier implements Pack.ResourcesSupplier, org.melmevik.polyplus.mixin.client.access.PackPathSupplierAccessor {
        private final Path content;

        /** PackPathSupplierAccessor's field, as Mixin merges it into the game's class. */
        @Override
        public Path polyplus$content() {
            return content;
        }

        public PathResourcesSupplier(Path content) {
            this.content = content;
        }

        @Override
        public PackResources openPrimary(PackLocationInfo location) {
            return new PathPackResources(content, location);
        }
    }
}
