// Stand-in for Minecraft's "a world folder has forbidden symlinks" error (host class, not rebuilt).
package net.minecraft.world.level.validation

import java.nio.file.Path

class ContentValidationException(val directory: Path, val entries: List<ForbiddenSymlinkInfo>) :
    Exception("Failed to validate '$directory'. Found ${entries.size} issues")
