/*
 * Decides, for each mixin the loader asks about, whether it may apply. shouldApplyMixin looks the
 * mixin's full class name up in GATED and requires every listed mod id to pass compatEnabled.
 * compatEnabled caches, per mod id in CHECKED, the result of check, which compares the installed
 * mod's version string against the prefix in TESTED. Mixins not in GATED, and gated ones whose
 * mods all pass, still go through the superclass's own constraint check. The static block fills
 * TESTED and GATED before any lookup, and nothing writes to them afterwards.
 */
package org.melmevik.polyplus.mixin;

import com.moulberry.mixinconstraints.ConstraintsMixinPlugin;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Gates PolyPlus's lobby compat mixins on the installed versions of the mods they patch. A mod present in a
 * version outside its tested range disables the mixins gated on it instead of letting them apply.
 */
public class PolyPlusMixinPlugin extends ConstraintsMixinPlugin {

    private static final Logger LOGGER = LogManager.getLogger("PolyPlus/Compat");

    /**
     * gate prepends this so GATED keys match the fully qualified mixin names passed to
     * shouldApplyMixin.
     */
    private static final String COMPAT = "org.melmevik.polyplus.mixin.compat.";

    private static final String SODIUM = "sodium";
    private static final String IRIS = "iris";
    private static final String ARGENTUM = "argentum";
    private static final String CELERITAS = "org_embeddedt_celeritas_celeritas-common";

    /**
     * Mod id to version prefix. A mod id with no entry is never version-checked and check returns
     * true for it, which is the case for ARGENTUM and CELERITAS here.
     */
    private static final Map<String, String> TESTED = new HashMap<>();
    /**
     * Fully qualified mixin name to the mod ids that must all pass compatEnabled for it to apply.
     */
    private static final Map<String, String[]> GATED = new HashMap<>();
    /**
     * Concurrent because compatEnabled is public and static; computeIfAbsent runs check at most
     * once per id, so the warning is logged at most once per mod.
     */
    private static final Map<String, Boolean> CHECKED = new ConcurrentHashMap<>();

    static {
        TESTED.put(SODIUM, "0.8");
        TESTED.put(IRIS, "1.10");

        gate("sodium.MixinDefaultChunkRendererLobby", SODIUM);
        gate("sodium.MixinShaderChunkRendererLobby", SODIUM);
        gate("sodium.MixinShaderChunkRendererPipelineLobby", SODIUM);
        gate("sodium.MixinShaderLoaderLobby", SODIUM);
        gate("sodium.MixinSodiumWorldRendererLobby", SODIUM);
        gate("iris.MixinIrisDHCompat", IRIS);
        gate("iris.MixinIrisPipelineManager", IRIS);
        gate("iris.MixinIrisTransformPatcher", IRIS);
        // Two ids, so this mixin is dropped if either mod fails its check.
        gate("argentum.MixinCeleritasBlockEntityLobby", ARGENTUM, CELERITAS);
        gate("argentum.MixinCeleritasShaderChunkRendererLobby", ARGENTUM, CELERITAS);
        gate("argentum.MixinCeleritasShaderLoaderLobby", ARGENTUM, CELERITAS);
    }

    /**
     * A second gate call for the same mixin replaces the earlier mod list rather than adding to
     * it.
     */
    private static void gate(final String mixin, final String... mods) {
        GATED.put(COMPAT + mixin, mods);
    }

    @Override
    public boolean shouldApplyMixin(final String targetClassName, final String mixinClassName) {
        // Null for mixins never passed to gate, which then skip straight to the superclass check.
        final String[] mods = GATED.get(mixinClassName);
        if (mods != null) {
            for (final String mod : mods) {
                if (!compatEnabled(mod)) {
                    return false;
                }
            }
        }
        return super.shouldApplyMixin(targetClassName, mixinClassName);
    }

    /** Whether lobby compat for this mod id is enabled: true unless the mod is present in a version outside its tested range. */
    public static boolean compatEnabled(final String modId) {
        // The first call for an id computes the answer; later calls return the cached one, even if
        // asked from another thread.
        return CHECKED.computeIfAbsent(modId, PolyPlusMixinPlugin::check);
    }

    private static boolean check(final String modId) {
        final String tested = TESTED.get(modId);
        if (tested == null) {
            return true;
        }
        // A mod that is not installed counts as enabled, leaving the decision to the superclass
        // constraints.
        final Optional<ModContainer> mod = FabricLoader.getInstance().getModContainer(modId);
        if (mod.isEmpty()) {
            return true;
        }
        // The friendly version is compared as plain text, not parsed as a version.
        final String version = mod.get().getMetadata().getVersion().getFriendlyString();
        // With tested "0.8": "0.8" and "0.8.3" pass; "0.80" fails because it lacks the "0.8."
        // prefix, and "0.9.0" fails too.
        if (version.equals(tested) || version.startsWith(tested + ".")) {
            return true;
        }
        LOGGER.warn("Lobby enhancements for {} are disabled: version {} is outside the tested {}.x range", modId, version, tested);
        return false;
    }
}
