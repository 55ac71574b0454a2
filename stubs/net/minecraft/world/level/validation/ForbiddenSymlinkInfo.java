// Stand-in for Minecraft's forbidden-symlink report (host class, not rebuilt).
package net.minecraft.world.level.validation;

import java.nio.file.Path;

public record ForbiddenSymlinkInfo(Path link, Path target) {
}
