/*
 * Extends the file list returned by m_30972366 with packs found in subfolders of the directory in
 * f_30799771. The handler copies vanilla's result, lets polyplus$walk append to the copy
 * depth-first, and returns the combined list. The walk shares one Set of real paths that holds the
 * chain of folders being visited. A folder is added on entry and removed on exit, so the set stays
 * in step with the recursion.
 */
package org.melmevik.polyplus.mixin.client;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.unmapped.C_02398648;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(C_02398648.class)
public abstract class PackResourcePacksMixin {

    @Shadow
    @Final
    private static FileFilter f_60111273;

    @Shadow
    @Final
    private File f_30799771;

    // Also collect packs from nested folders below the resource packs directory, skipping hidden folders and folders that are themselves a pack (pack.mcmeta).
    // Symlinks are followed but cycle-guarded by tracking real paths; depth is capped.
    @Inject(method = "m_30972366", at = @At("RETURN"), cancellable = true)
    private void polyplus$discoverNestedPacks(CallbackInfoReturnable<List<File>> cir) {
        // With no root directory nothing is appended, and vanilla's result is returned unchanged.
        if (!this.f_30799771.isDirectory()) return;
        // The result is copied into a new ArrayList, so the walk appends to that copy and not to
        // the list vanilla built.
        List<File> found = new ArrayList<>((Collection<File>) cir.getReturnValue());
        polyplus$walk(this.f_30799771, 0, found, new HashSet<>());
        cir.setReturnValue(found);
    }

    @Unique
    private static void polyplus$walk(File dir, int depth, List<File> found, Set<Path> ancestors) {
        // Depth 0 is the root call, so the deepest listing is made by the depth-5 call. For
        // example, root/a/b/c/d/e/f/x.zip is found, but a pack one folder deeper is not.
        if (depth >= 6) return;
        Path real;
        try {
            // toRealPath resolves symlinks, so two routes to one folder give equal paths; if it
            // fails, this branch is skipped.
            real = dir.toPath().toRealPath();
        } catch (IOException e) {
            return;
        }
        // add returns false when this real path is already on the current chain, which ends a loop
        // back into an ancestor.
        if (!ancestors.add(real)) return;
        File[] children = dir.listFiles();
        // listFiles gives null for an I/O error or a non-directory; the path is removed again so
        // the set only holds the active chain.
        if (children == null) {
            ancestors.remove(real);
            return;
        }
        // File sorts by pathname, so packs are appended in the same order on every run.
        Arrays.sort(children);
        for (File child : children) {
            // Only visible directories are considered; plain files here were already handled by
            // vanilla or by the parent's filtered listing.
            if (!child.isDirectory() || child.getName().startsWith(".")) continue;
            if (new File(child, "pack.mcmeta").isFile()) continue; // a complete pack, so don't descend
            Path childReal;
            try {
                childReal = child.toPath().toRealPath();
            } catch (IOException e) {
                continue;
            }
            // This only checks the chain; the recursive call is what adds childReal.
            if (ancestors.contains(childReal)) continue; // symlink cycle
            // The child's own matches for f_60111273 are appended, sorted, before the recursion,
            // so a folder's packs come before those of its subfolders.
            File[] packs = child.listFiles(f_60111273);
            if (packs != null) {
                Arrays.sort(packs);
                found.addAll(Arrays.asList(packs));
            }
            polyplus$walk(child, depth + 1, found, ancestors);
        }
        // Removed on the way out, so the set never holds more than the current root-to-folder
        // chain.
        ancestors.remove(real);
    }
}
