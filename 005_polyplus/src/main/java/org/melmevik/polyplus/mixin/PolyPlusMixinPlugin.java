/*
 * Decides whether each PolyPlus mixin is applied. Compat mixins are tied to the mod ids whose code
 * they patch. Some of those mods also have tested version prefixes, and each mod's verdict is
 * computed once and cached. Only when every gate passes does the check defer to the
 * constraint-based parent plugin.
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

    /**
     * Maps a mod id to the version prefixes known to work. Mods missing here are never blocked by
     * version.
     */
    private static final Map<String, String[]> TESTED = new HashMap<>();

    /**
     * Keyed by the full mixin class name, since shouldApplyMixin receives the full name. Every
     * listed mod must pass for the mixin to apply.
     */
    private static final Map<String, String[]> GATED = new HashMap<>();

    /**
     * Concurrent because mixin queries may come from several threads, and computeIfAbsent keeps
     * one cached verdict per mod id.
     */
    private static final Map<String, Boolean> CHECKED = new ConcurrentHashMap<>();

    static {



        tested(ARGENTUM, "1.0", "1.1");
        tested(CELERITAS, "2.5", "2.6");


        gate("sodium.MixinDefaultChunkRendererLobby", SODIUM);
        gate("sodium.MixinShaderChunkRendererLobby", SODIUM);
        gate("sodium.MixinShaderChunkRendererPipelineLobby", SODIUM);
        gate("sodium.MixinShaderLoaderLobby", SODIUM);
        gate("sodium.MixinSodiumWorldRendererLobby", SODIUM);
        gate("iris.MixinIrisDHCompat", IRIS);
        gate("iris.MixinIrisPipelineManager", IRIS);
        gate("iris.MixinIrisTransformPatcher", IRIS);
        // These mixins need both mod ids to pass, so either one being out of range disables them.
        gate("argentum.MixinCeleritasBlockEntityLobby", ARGENTUM, CELERITAS);
        gate("argentum.MixinCeleritasShaderChunkRendererLobby", ARGENTUM, CELERITAS);
        gate("argentum.MixinCeleritasShaderLoaderLobby", ARGENTUM, CELERITAS);
    }

    private static void tested(String mod, String... versions) {
        TESTED.put(mod, versions);
    }

    private static void gate(String mixin, String... mods) {
        GATED.put(COMPAT + mixin, mods);
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        String[] mods = GATED.get(mixinClassName);
        if (mods != null) {
            for (String mod : mods) {
                // One failing mod vetoes the mixin without consulting the parent plugin.
                if (!compatEnabled(mod)) return false;
            }
        }


        return super.shouldApplyMixin(targetClassName, mixinClassName);
    }


    public static boolean compatEnabled(String modId) {
        // Public, so runtime code can ask the same cached question that gated the mixins and get a
        // matching answer.
        return CHECKED.computeIfAbsent(modId, PolyPlusMixinPlugin::check);
    }

    private static boolean check(String modId) {
        String[] tested = TESTED.get(modId);
        if (tested == null) return true;

        Optional<ModContainer> mod = FabricLoader.getInstance().getModContainer(modId);

        // An absent mod is not blocked here, and the mixin target itself decides whether anything
        // happens.
        if (!mod.isPresent()) return true;

        String version = mod.get().getMetadata().getVersion().getFriendlyString();
        for (String prefix : tested) {
            // The trailing dot makes "1.0" match "1.0.3" but not "1.01". A bare "1.0" matches
            // exactly.
            if (version.equals(prefix) || version.startsWith(prefix + ".")) return true;
        }
        LOGGER.warn("Lobby enhancements for {} are disabled: version {} is outside the tested {}.x range",
                modId, version, String.join(".x/", tested));
        return false;
    }
}
