package org.melmevik.polyplus.mixin.client;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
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
 * Adds client resource packs found in sub-folders of the resource pack folder.
 *
 * After the vanilla scan, the folder is walked (up to a fixed depth); folders containing a pack.mcmeta
 * and .zip files below the top level are added as packs, while other non-hidden folders are searched further.
 * Symbolic links are skipped and pack folders are checked with the source's directory validator.
 * The walk is skipped when another pack-organising mod is present.
 */
@Mixin(FolderRepositorySource.class)
public abstract class PackFolderRepositorySourceMixin {

    /**
     * Packs added here are optional, start at the top of the list and can be moved by the player.
     */
    @Unique
    private static final PackSelectionConfig POLYPLUS$CONFIG =
            new PackSelectionConfig(false, Pack.Position.TOP, false);

    /** Cached result of whether another pack-organising mod is present. */
    @Unique
    private static Boolean polyplus$deferred;

    @Shadow @Final private Path folder;
    @Shadow @Final private PackType packType;
    @Shadow @Final private PackSource packSource;
    @Shadow @Final private DirectoryValidator validator;

    @Inject(method = "loadPacks", at = @At("TAIL"))
    private void polyplus$loadNestedPacks(Consumer<Pack> result, CallbackInfo ci) {
        // Only client resource packs get the nested scan; data pack sources keep the vanilla
        // result.
        if (this.packType != PackType.CLIENT_RESOURCES || polyplus$deferToOthers()) return;
        polyplus$walk(this.folder, 0, result);
    }

    @Unique
    private void polyplus$walk(Path dir, int depth, Consumer<Pack> result) {
        // Depths 0 to 6 are read, so packs can sit at most six group folders below the root.
        if (depth > 6) return;
        List<Path> groups = new ArrayList<>();
        try (DirectoryStream<Path> children = Files.newDirectoryStream(dir)) {
            for (Path child : children) {
                // top-level entries are left to the vanilla scan
                Pack.ResourcesSupplier resources = depth == 0 ? null : polyplus$detect(child);
                if (resources != null) {
                    // The id is relative to the root and always uses forward slashes, so
                    // "group/pack.zip" becomes "file/group/pack.zip" on every platform.
                    String id = "file/" + this.folder.relativize(child).toString().replace('\\', '/');
                    PackLocationInfo info = new PackLocationInfo(id,
                            Component.literal(child.getFileName().toString()), this.packSource, Optional.empty());
                    Pack pack = Pack.readMetaAndCreate(info, resources, this.packType, POLYPLUS$CONFIG);
                    // A null result is skipped rather than passed to the consumer.
                    if (pack != null) result.accept(pack);
                } else if (Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)
                        && !child.getFileName().toString().startsWith(".")
                        && !Files.isRegularFile(child.resolve("pack.mcmeta"))) {
                    // Folders holding a pack.mcmeta are never descended into, including top-level
                    // packs and pack folders that failed validation.
                    groups.add(child);
                }
            }
        } catch (IOException ignored) {
            // An unreadable folder ends this branch; packs already accepted from it stay added.
            return;
        }
        // Recursion happens after the stream is closed, so only one directory handle is open at a
        // time.
        for (Path group : groups) polyplus$walk(group, depth + 1, result);
    }

    @Unique
    private Pack.ResourcesSupplier polyplus$detect(Path entry) {
        try {
            BasicFileAttributes attributes =
                    Files.readAttributes(entry, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            // Links are neither packs nor groups, since the walk also checks folders without
            // following links.
            if (attributes.isSymbolicLink()) return null;
            if (attributes.isDirectory()) {
                if (!Files.isRegularFile(entry.resolve("pack.mcmeta"))) return null;
                List<ForbiddenSymlinkInfo> issues = new ArrayList<>();
                // Any reported issue rejects the whole pack folder.
                this.validator.validateKnownDirectory(entry, issues);
                return issues.isEmpty() ? new PathPackResources.PathResourcesSupplier(entry) : null;
            }
            // The suffix check is case-sensitive, so ".ZIP" files are not added.
            if (attributes.isRegularFile() && entry.getFileName().toString().endsWith(".zip")) {
                return new FilePackResources.FileResourcesSupplier(entry);
            }
            return null;
        } catch (IOException e) {
            // An unreadable entry counts as not a pack; the walk may still treat it as a group.
            return null;
        }
    }

    /**
     * Whether another pack-organising mod is present, in which case the nested scan is skipped.
     */
    @Unique
    private static boolean polyplus$deferToOthers() {
        // The result is computed once and reused for every later scan.
        if (polyplus$deferred != null) return polyplus$deferred;
        boolean deferred;
        FabricLoader loader = FabricLoader.getInstance();
        deferred = loader.isModLoaded("packed_packs")
                || loader.isModLoaded("packmanager")
                || loader.isModLoaded("pack_manager")
                || loader.isModLoaded("pack-manager");
        if (!deferred) {
            // also detect the pack manager by its screen class
            try {
                // Passing false looks the class up without initialising it.
                Class.forName("dev.microcontrollers.packmanager.gui.FolderedPackSelectionScreen", false,
                        FolderRepositorySource.class.getClassLoader());
                deferred = true;
            } catch (ClassNotFoundException | LinkageError ignored) {
            }
        }
        polyplus$deferred = deferred;
        return deferred;
    }
}
