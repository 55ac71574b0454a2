/*
 * Lists resource packs that sit in subfolders of the packs folder, after vanilla has scanned the
 * top level. This runs for client resources only, and only when no other pack-folder mod is found.
 * polyplus$walk drops entries whose symlink chain fails the validator and asks polyplus$detect
 * whether an entry below the top level is a pack. Each pack gets a "file/" id from its relative
 * path and goes to the consumer. Other folders are walked after their parent's listing closes,
 * down to depth 6, while a trail of real paths stops cycles.
 */
package org.melmevik.polyplus.mixin.client;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.FolderRepositorySource;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.world.level.validation.DirectoryValidator;
import net.minecraft.world.level.validation.ForbiddenSymlinkInfo;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Crawled packs: also lists resource packs nested in subfolders of the packs
 * folder. Symlinks are vetted with the folder's validator and discovery depth
 * is capped; pack ids use the same "file/" prefix as vanilla's.
 */
@Mixin(FolderRepositorySource.class)
public abstract class PackFolderRepositorySourceMixin {
    @Unique
    private static final PackSelectionConfig POLYPLUS$CONFIG = new PackSelectionConfig(false, Pack.Position.TOP, false);

    /**
     * Null until the first check; static, so the answer holds for all instances afterwards.
     */
    @Unique
    private static Boolean polyplus$deferred;

    @Shadow
    @Final
    private Path folder;

    @Shadow
    @Final
    private PackType packType;

    @Shadow
    @Final
    private PackSource packSource;

    @Shadow
    @Final
    private DirectoryValidator validator;

    /**
     * After vanilla's scan, walks the subfolders of the resource pack folder,
     * unless another pack-folder mod is present.
     */
    @Inject(method = "loadPacks", at = @At("TAIL"))
    private void polyplus$loadNestedPacks(Consumer<Pack> packConsumer, CallbackInfo info) {
        // Data pack sources and other pack types get only vanilla's scan.
        if (this.packType != PackType.CLIENT_RESOURCES) {
            return;
        }
        if (polyplus$deferToOthers()) {
            return;
        }
        polyplus$walk(this.folder, 0, packConsumer, new HashSet<>());
    }

    @Unique
    private void polyplus$walk(Path dir, int depth, Consumer<Pack> packConsumer, Set<Path> trail) {
        // The packs folder is depth 0, so packs/a/b is listed at depth 2; a folder queued at depth
        // 6 is never listed because its call returns here.
        if (depth > 6) {
            return; // depth cap
        }
        Path real;
        try {
            // Resolving links gives every route to one folder the same key in the trail; a folder
            // that cannot be resolved is skipped.
            real = dir.toRealPath();
        } catch (IOException e) {
            return;
        }
        if (!trail.add(real)) {
            return; // already on this descent: a symlink cycle
        }

        List<Path> dirs = new ArrayList<>();
        // Subfolders are only collected here and walked after the stream closes, so a descent
        // holds at most one open stream.
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(dir)) {
            for (Path entry : entries) {
                if (polyplus$forbidden(entry)) {
                    continue;
                }

                // Top-level packs are vanilla's; the contents of a discovered pack are never crawled.
                Pack.ResourcesSupplier supplier = depth == 0 ? null : polyplus$detect(entry);
                if (supplier != null) {
                    // For folder/x/y.zip the id is file/x/y.zip; backslashes become slashes so
                    // Windows paths give the same id.
                    String id = "file/" + this.folder.relativize(entry).toString().replace('\\', '/');
                    PackLocationInfo location = new PackLocationInfo(
                        id,
                        Component.literal(entry.getFileName().toString()),
                        this.packSource,
                        Optional.empty()
                    );
                    Pack pack = Pack.readMetaAndCreate(location, supplier, this.packType, POLYPLUS$CONFIG);
                    if (pack != null) {
                        packConsumer.accept(pack);
                    }
                } else if (Files.isDirectory(entry)
                        && !entry.getFileName().toString().startsWith(".")
                        && !Files.isRegularFile(entry.resolve("pack.mcmeta"))) {
                    // Reached for every folder at depth 0, since detection is skipped there; a
                    // folder with pack.mcmeta that failed detection is not descended into.
                    dirs.add(entry);
                }
            }
        } catch (IOException ignored) {
        }

        for (Path child : dirs) {
            polyplus$walk(child, depth + 1, packConsumer, trail);
        }

        // Removed on the way out, so only ancestors block a path; the same folder reached through
        // separate siblings is walked again.
        trail.remove(real);
    }

    @Unique
    private Pack.ResourcesSupplier polyplus$detect(Path entry) {
        try {
            // readAttributes follows symlinks, so a link to a folder or zip is judged by its
            // target.
            BasicFileAttributes attrs = Files.readAttributes(entry, BasicFileAttributes.class);
            if (attrs.isDirectory()) {
                if (!Files.isRegularFile(entry.resolve("pack.mcmeta"))) {
                    return null;
                }
                List<ForbiddenSymlinkInfo> problems = new ArrayList<>();
                this.validator.validateKnownDirectory(entry.toRealPath(), problems);
                return problems.isEmpty() ? new PathPackResources.PathResourcesSupplier(entry) : null;
            } else if (attrs.isRegularFile() && entry.getFileName().toString().endsWith(".zip")) {
                return new FilePackResources.FileResourcesSupplier(entry);
            }
            return null;
        } catch (IOException ignored) {
            // An unreadable entry is not a pack; the caller's isDirectory test then decides
            // whether to descend.
            return null;
        }
    }

    @Unique
    private boolean polyplus$forbidden(Path entry) {
        // Follows the whole symlink chain, validating each hop.
        try {
            List<ForbiddenSymlinkInfo> problems = new ArrayList<>();
            Path node = entry;
            int hops = 0;
            while (Files.isSymbolicLink(node)) {
                // Forty links are followed; the forty-first returns true.
                if (hops++ >= 40) {
                    return true; // kernel loop limit
                }
                this.validator.validateSymlink(node, problems);
                if (!problems.isEmpty()) {
                    return true;
                }
                // Each hop resolves the link target against the link's own folder; an absolute
                // target replaces the path outright.
                node = node.resolveSibling(Files.readSymbolicLink(node));
            }
            return false;
        } catch (IOException ignored) {
            // Any I/O failure while following the chain counts as forbidden, so the entry is
            // skipped.
            return true;
        }
    }

    /**
     * Leaves nested packs to another pack-folder mod when one is installed,
     * detected by mod id or by a known class. The result is cached.
     */
    @Unique
    private static boolean polyplus$deferToOthers() {
        if (polyplus$deferred != null) {
            return polyplus$deferred;
        }
        FabricLoader loader = FabricLoader.getInstance();
        boolean defer = loader.isModLoaded("packed_packs")
            || loader.isModLoaded("packmanager")
            || loader.isModLoaded("pack_manager")
            || loader.isModLoaded("pack-manager");
        if (!defer) {
            try {
                // The class is looked up without being initialized; a LinkageError counts the same
                // as absence.
                Class.forName(
                    "dev.microcontrollers.packmanager.gui.FolderedPackSelectionScreen",
                    false,
                    FolderRepositorySource.class.getClassLoader()
                );
                defer = true;
            } catch (ClassNotFoundException | LinkageError e) {
                // not installed
            }
        }
        polyplus$deferred = defer;
        return defer;
    }
}
