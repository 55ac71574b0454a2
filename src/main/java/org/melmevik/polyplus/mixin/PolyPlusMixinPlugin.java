/*
 * Decides which compatibility mixins get applied based on the installed versions of other mods.
 * The static block fills two tables before any query: TESTED maps a mod id to accepted version
 * prefixes, and GATED maps a fully qualified mixin class to the mod ids it depends on. When a
 * gated mixin is queried, every listed mod must pass check before the superclass's own constraint
 * handling is consulted. Each mod's verdict is cached after its first check.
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

public class PolyPlusMixinPlugin extends ConstraintsMixinPlugin {

    private static final Logger LOGGER = LogManager.getLogger("PolyPlus/Compat");
    private static final String COMPAT = "org.melmevik.polyplus.mixin.compat.";

    private static final String SODIUM = "sodium";
    private static final String IRIS = "iris";
    private static final String ARGENTUM = "argentum";
    private static final String CELERITAS = "org_embeddedt_celeritas_celeritas-common";

    private static final Map<String, String[]> TESTED = new HashMap<>();
    private static final Map<String, String[]> GATED = new HashMap<>();
    /**
     * Holds one verdict per mod id, so check runs, and logs its warning, at most once for each
     * mod.
     */
    private static final Map<String, Boolean> CHECKED = new ConcurrentHashMap<>();

    private static void tested(String mod, String... versions) {
        TESTED.put(mod, versions);
    }

    private static void gate(String mixin, String... mods) {
        // The COMPAT prefix makes keys match the fully qualified mixinClassName that
        // shouldApplyMixin receives.
        GATED.put(COMPAT + mixin, mods);
    }

    static {
        tested(SODIUM, "0.9");
        tested(IRIS, "1.11");

        gate("sodium.MixinDefaultChunkRendererLobby", SODIUM);
        gate("sodium.MixinShaderChunkRendererLobby", SODIUM);
        gate("sodium.MixinShaderChunkRendererPipelineLobby", SODIUM);
        gate("sodium.MixinShaderLoaderLobby", SODIUM);
        gate("sodium.MixinSodiumWorldRendererLobby", SODIUM);

        gate("iris.MixinIrisDHCompat", IRIS);
        gate("iris.MixinIrisPipelineManager", IRIS);
        gate("iris.MixinIrisTransformPatcher", IRIS);

        // ARGENTUM and CELERITAS have no TESTED entry, so check always passes them.
        gate("argentum.MixinCeleritasBlockEntityLobby", ARGENTUM, CELERITAS);
        gate("argentum.MixinCeleritasShaderChunkRendererLobby", ARGENTUM, CELERITAS);
        gate("argentum.MixinCeleritasShaderLoaderLobby", ARGENTUM, CELERITAS);
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Ungated mixins go straight to the superclass; a gated one is rejected at the first
        // listed mod that fails.
        String[] mods = GATED.get(mixinClassName);
        if (mods != null) {
            for (String mod : mods) {
                if (!compatEnabled(mod)) return false;
            }
        }
        return super.shouldApplyMixin(targetClassName, mixinClassName);
    }

    public static boolean compatEnabled(String modId) {
        return CHECKED.computeIfAbsent(modId, PolyPlusMixinPlugin::check);
    }

    // Mods without a tested range, or not installed, pass; otherwise the version must start with a tested prefix.
    private static boolean check(String modId) {
        String[] tested = TESTED.get(modId);
        if (tested == null) return true;
        Optional<ModContainer> mod = FabricLoader.getInstance().getModContainer(modId);
        if (!mod.isPresent()) return true;
        String version = mod.get().getMetadata().getVersion().getFriendlyString();
        for (String prefix : tested) {
            // Appending "." means prefix "0.9" accepts "0.9.2" but rejects "0.91.0" and "0.10.0".
            if (version.equals(prefix) || version.startsWith(prefix + ".")) return true;
        }
        // Joining with ".x/" plus the trailing ".x" renders prefixes {"0.9"} as "0.9.x".
        LOGGER.warn("Lobby enhancements for {} are disabled: version {} is outside the tested {}.x range",
            modId, version, String.join(".x/", tested));
        return false;
    }

}
