/*
 * Decides per mixin whether it applies: compat mixins registered in the static block are vetoed
 * when any mod they list fails a version check, and every other decision goes to the parent
 * plugin. compatEnabled memoizes each mod's verdict in CHECKED, so the lookup and its warning run
 * once per mod id. A mod passes when it has no tested family, is not installed, or its version
 * lies in the family.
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

    // Minor version families the compat mixins were tested against. A loaded mod outside its
    // family stays loaded, but the compat mixins that depend on it are skipped.
    private static final Map<String, String> TESTED = new HashMap<>();

    // Compat mixin -> the mods it depends on. The mixin is skipped if any of them is not compatEnabled.
    private static final Map<String, String[]> GATED = new HashMap<>();

    // Cached result of check per mod id.
    private static final Map<String, Boolean> CHECKED = new ConcurrentHashMap<>();

    static {
        TESTED.put(SODIUM, "0.9");
        TESTED.put(IRIS, "1.11");

        gate("sodium.MixinDefaultChunkRendererLobby", SODIUM);
        gate("sodium.MixinShaderChunkRendererLobby", SODIUM);
        gate("sodium.MixinShaderChunkRendererPipelineLobby", SODIUM);
        gate("sodium.MixinShaderLoaderLobby", SODIUM);
        gate("sodium.MixinSodiumWorldRendererLobby", SODIUM);

        gate("iris.MixinIrisDHCompat", IRIS);
        gate("iris.MixinIrisPipelineManager", IRIS);
        gate("iris.MixinIrisTransformPatcher", IRIS);

        // Both ids must pass, but check returns true for each here because neither has an entry in
        // TESTED.
        gate("argentum.MixinCeleritasBlockEntityLobby", ARGENTUM, CELERITAS);
        gate("argentum.MixinCeleritasShaderChunkRendererLobby", ARGENTUM, CELERITAS);
        gate("argentum.MixinCeleritasShaderLoaderLobby", ARGENTUM, CELERITAS);
    }

    private static void gate(String mixin, String... mods) {
        // The COMPAT prefix makes keys match the fully qualified mixinClassName given to
        // shouldApplyMixin; gating the same mixin twice replaces the earlier list.
        GATED.put(COMPAT + mixin, mods);
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        String[] mods = GATED.get(mixinClassName);
        if (mods != null) {
            for (String mod : mods) {
                // The first failing mod vetoes the mixin, and the parent plugin is then never
                // asked.
                if (!compatEnabled(mod)) return false;
            }
        }
        return super.shouldApplyMixin(targetClassName, mixinClassName);
    }

    public static boolean compatEnabled(String modId) {
        return CHECKED.computeIfAbsent(modId, PolyPlusMixinPlugin::check);
    }

    private static boolean check(String modId) {
        String tested = TESTED.get(modId);
        if (tested == null) return true;

        Optional<ModContainer> mod = FabricLoader.getInstance().getModContainer(modId);
        if (!mod.isPresent()) return true;

        String version = mod.get().getMetadata().getVersion().getFriendlyString();
        // The dot keeps families apart: with tested 0.9, versions 0.9 and 0.9.3 pass, while 0.10.0
        // and 0.90 fail.
        if (version.equals(tested) || version.startsWith(tested + ".")) return true;

        LOGGER.warn("Lobby enhancements for {} are disabled: version {} is outside the tested {}.x range", modId, version, tested);
        return false;
    }
}
