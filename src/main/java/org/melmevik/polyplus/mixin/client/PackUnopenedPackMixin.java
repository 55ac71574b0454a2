package org.melmevik.polyplus.mixin.client;

import java.io.File;
import java.nio.file.Path;

import net.minecraft.unmapped.C_02398648;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(C_02398648.C_53553981.class)
public abstract class PackUnopenedPackMixin {

    @Shadow
    @Final
    private File f_17750045;

    @Shadow
    @Final
    C_02398648 f_70116942;

    // Show a nested pack's path relative to the resource packs root as its name
    @Inject(method = "m_46157105", at = @At("HEAD"), cancellable = true)
    private void polyplus$nestedName(CallbackInfoReturnable<String> cir) {
        // A null result keeps vanilla's name; only nested packs get a replaced return value.
        String nested = polyplus$nestedPath();
        if (nested != null) cir.setReturnValue(nested);
    }

    // Key a nested pack by its relative path, its kind (folder or zip) and the file's last-modified time
    @Inject(method = "toString", at = @At("HEAD"), cancellable = true)
    private void polyplus$nestedKey(CallbackInfoReturnable<String> cir) {
        String nested = polyplus$nestedPath();
        if (nested != null) {
            // A zip at root/pvp/blue.zip with lastModified 12345 gives "pvp/blue.zip:zip:12345".
            // Touching or renaming the file changes the key.
            cir.setReturnValue(String.format("%s:%s:%d", nested, this.f_17750045.isDirectory() ? "folder" : "zip", this.f_17750045.lastModified()));
        }
    }

    /**
     * The pack's path relative to the resource packs root (forward-slashed), or null if it is not nested / not under the root.
     */
    @Unique
    private String polyplus$nestedPath() {
        // The root comes from the owning C_02398648. A null root or a null file means the pack has
        // no nested path.
        File root = this.f_70116942.m_08141491();
        if (root == null || this.f_17750045 == null) return null;
        // Both paths are made absolute and normalized but symlinks are not resolved, so the
        // comparison is by path text only.
        Path base = root.toPath().toAbsolutePath().normalize();
        Path path = this.f_17750045.toPath().toAbsolutePath().normalize();
        Path parent = path.getParent();
        // only packs below a subfolder of the root; direct children of the root keep vanilla's behaviour
        if (parent != null && !parent.equals(base) && path.startsWith(base)) return base.relativize(path).toString().replace('\\', '/');
        return null;
    }
}
