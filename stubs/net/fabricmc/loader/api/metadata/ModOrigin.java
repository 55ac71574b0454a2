// Stand-in for Fabric loader's mod origin: the files (a jar, or a folder) a mod was loaded from, and
// its kind (PATH when loaded from files; the stand-in nests no jars).
package net.fabricmc.loader.api.metadata;

import java.nio.file.Path;
import java.util.List;

public final class ModOrigin {
    private final List<Path> paths;

    public ModOrigin(List<Path> paths) {
        this.paths = List.copyOf(paths);
    }

    public List<Path> getPaths() {
        return paths;
    }

    public Kind getKind() {
        return paths.isEmpty() ? Kind.UNKNOWN : Kind.PATH;
    }

    public enum Kind { PATH, NESTED, UNKNOWN }
}
