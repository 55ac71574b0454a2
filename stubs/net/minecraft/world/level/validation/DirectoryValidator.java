// Stand-in for Minecraft's symlink validator (host class, not rebuilt): a symlink is allowed only
// when its target matches the allow list (allowed_symlinks.txt in the game).
package net.minecraft.world.level.validation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class DirectoryValidator {
    private final PathMatcher symlinkTargetAllowList;

    public DirectoryValidator(PathMatcher symlinkTargetAllowList) {
        this.symlinkTargetAllowList = symlinkTargetAllowList;
    }

    public void validateSymlink(Path path, List<ForbiddenSymlinkInfo> issues) throws IOException {
        Path target = Files.readSymbolicLink(path);
        if (!symlinkTargetAllowList.matches(target)) issues.add(new ForbiddenSymlinkInfo(path, target));
    }

    /** The problems of one symlink: empty when its target is allowed. */
    public List<ForbiddenSymlinkInfo> validateSymlink(Path path) throws IOException {
        List<ForbiddenSymlinkInfo> issues = new ArrayList<>();
        validateSymlink(path, issues);
        return issues;
    }

    /** Checks every symlink below [directory]. */
    public void validateKnownDirectory(Path directory, List<ForbiddenSymlinkInfo> issues) throws IOException {
        try (Stream<Path> files = Files.walk(directory)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                if (Files.isSymbolicLink(file)) validateSymlink(file, issues);
            }
        }
    }
}
