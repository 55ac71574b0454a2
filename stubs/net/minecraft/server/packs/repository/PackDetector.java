// Stand-in for Minecraft's pack detector (host class, not rebuilt): tells a pack folder (with a
// pack.mcmeta) or a .zip file from anything else, refusing symlinks the validator forbids.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.world.level.validation.DirectoryValidator;
import net.minecraft.world.level.validation.ForbiddenSymlinkInfo;

public abstract class PackDetector<T> {
    private final DirectoryValidator validator;

    protected PackDetector(DirectoryValidator validator) {
        this.validator = validator;
    }

    /** The pack at [path], or null when it is none; forbidden symlinks are added to [issues]. */
    public T detectPackResources(Path path, List<ForbiddenSymlinkInfo> issues) throws IOException {
        Path target = path;
        if (Files.isSymbolicLink(path)) {
            validator.validateSymlink(path, issues);
            if (!issues.isEmpty()) return null;
            target = Files.readSymbolicLink(path);
        }
        if (Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS)) {
            validator.validateKnownDirectory(target, issues);
            if (!issues.isEmpty()) return null;
            return Files.isRegularFile(target.resolve("pack.mcmeta")) ? createDirectoryPack(target) : null;
        }
        if (Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS) && target.getFileName().toString().endsWith(".zip")) {
            return createZipPack(target);
        }
        return null;
    }

    protected abstract T createZipPack(Path path) throws IOException;

    protected abstract T createDirectoryPack(Path path) throws IOException;
}
