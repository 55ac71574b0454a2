// Stand-in for Minecraft's pack location (host class, not rebuilt): id, title and where it came from.
package net.minecraft.server.packs;

import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.PackSource;

public record PackLocationInfo(String id, Component title, PackSource source, Optional<?> knownPackInfo) {
}
