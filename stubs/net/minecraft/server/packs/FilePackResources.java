// Stand-in for Minecraft's zip pack (host class, not rebuilt).
package net.minecraft.server.packs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.IoSupplier;

public class FilePackResources implements PackResources {
    private final Path file;

    private final PackLocationInfo location;

    public FilePackResources(Path file, PackLocationInfo location) {
        this.file = file;
        this.location = location;
    }

    @Override
    public PackLocationInfo location() {
        return location;
    }

    @Override
    public IoSupplier<InputStream> getRootResource(String... path) throws IOException {
        // Each call reopens the zip and reads the whole entry into memory, so close() has nothing
        // to release; Minecraft's class keeps one zip open until close().
        try (ZipFile zip = new ZipFile(file.toFile())) {
            ZipEntry entry = zip.getEntry(String.join("/", path));
            if (entry == null) return null;
            try (InputStream in = zip.getInputStream(entry)) {
                byte[] bytes = in.readAllBytes();
                return () -> new ByteArrayInputStream(bytes);
            }
        }
    }

    @Override
    public void close() {
    }

    public static class FileResourcesSupplier implements Pack.ResourcesSupplier, org.melmevik.polyplus.mixin.client.access.PackFileSupplierAccessor {
        private final Path content;

        /** PackFileSupplierAccessor's field, as Mixin merges it into the game's class (the game keeps the zip as a File). */
        @Override
        public java.io.File polyplus$content() {
            return content.toFile();
        }

        public FileResourcesSupplier(Path content) {
            this.content = content;
        }

        @Override
        public PackResources openPrimary(PackLocationInfo location) {
            return new FilePackResources(content, location);
        }
    }
}
