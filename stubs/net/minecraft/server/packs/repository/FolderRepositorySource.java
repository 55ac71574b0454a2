// Stand-in for Minecraft's pack folder scan (host class, not rebuilt): the folder's direct entries
// that are packs (a folder with pack.mcmeta, or a zip), with ids "file/<name>"; then the listed
// PackFolderRepositorySourceMixin's tail hook, on this source's fields, as the merged class runs it.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import kotlin.Pair;
import net.fabricmc.loader.impl.launch.knot.MixinHandlers;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.world.level.validation.DirectoryValidator;
import net.minecraft.world.level.validation.ForbiddenSymlinkInfo;
import org.melmevik.polyplus.mixin.client.PackFolderRepositorySourceMixin;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public class FolderRepositorySource {
    private static final PackSelectionConfig DISCOVERED = new PackSelectionConfig(false, Pack.Position.TOP, false);

    private final Path folder;
    private final PackType packType;
    private final PackSource packSource;
    private final DirectoryValidator validator;

    public FolderRepositorySource(Path folder, PackType packType, PackSource packSource, DirectoryValidator validator) {
        this.folder = folder;
        this.packType = packType;
        this.packSource = packSource;
        this.validator = validator;
    }

    public void loadPacks(Consumer<Pack> packConsumer) {
        // A folder that is missing or cannot be listed gives no packs here, silently; Minecraft's
        // source creates the folder first and logs listing errors.
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(folder)) {
            for (Path entry : entries) {
                List<ForbiddenSymlinkInfo> problems = new ArrayList<>();
                if (Files.isSymbolicLink(entry)) validator.validateSymlink(entry, problems);
                // A forbidden symlink is skipped without the warning Minecraft's source logs for
                // it.
                if (!problems.isEmpty()) continue;
                Pack.ResourcesSupplier supplier = null;
                if (Files.isDirectory(entry)) supplier = new PathPackResources.PathResourcesSupplier(entry);
                else if (entry.getFileName().toString().endsWith(".zip")) supplier = new FilePackResources.FileResourcesSupplier(entry);
                if (supplier == null) continue;
                String name = entry.getFileName().toString();
                PackLocationInfo location = new PackLocationInfo("file/" + name, Component.literal(name), packSource, Optional.empty());
                Pack pack = Pack.readMetaAndCreate(location, supplier, packType, DISCOVERED);
                if (pack != null) packConsumer.accept(pack);
            }
        } catch (IOException ignored) {
        }
        PackFolderRepositorySourceMixin merged = MixinHandlers.INSTANCE.shadowing(new PackFolderRepositorySourceMixin() {},
            new Pair<>("folder", folder), new Pair<>("packType", packType), new Pair<>("packSource", packSource), new Pair<>("validator", validator));
        MixinHandlers.call(merged, "polyplus$loadNestedPacks", packConsumer, new CallbackInfo("loadPacks", false));
    }
}
