// Stand-in for Fabric loader's loaded-mod handle: its metadata, where it was loaded from, and files inside it.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

public final class ModContainer {
    private final ModMetadata metadata;
    private final ModOrigin origin;

    public ModContainer(ModMetadata metadata) {
        this(metadata, List.of());
    }

    public ModContainer(ModMetadata metadata, List<Path> paths) {
        this.metadata = metadata;
        this.origin = new ModOrigin(paths);
    }

    public ModMetadata getMetadata() {
        return metadata;
    }

    public ModOrigin getOrigin() {
        return origin;
    }

    /** The mod whose jar holds this one; none here, as the stand-in loads no nested jars. */
    public Optional<ModContainer> getContainingMod() {
        return Optional.empty();
    }

    /** The file {@code file} inside the mod (its folder, or its jar), if the mod holds one. */
    public Optional<Path> findPath(String file) {
        for (Path root : origin.getPaths()) {
            try {
                Path base = Files.isDirectory(root) ? root : FileSystems.newFileSystem(root).getPath("/");
                Path path = base.resolve(file);
                if (Files.exists(path)) return Optional.of(path);
            } catch (IOException | RuntimeException ignored) {
                // Not a folder or an archive: nothing to find in it.
            }
        }
        return Optional.empty();
    }
}
