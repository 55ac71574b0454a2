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

    // modid -> tested version prefix; an installed version outside "<prefix>.x" disables the
    // mixins gated on that mod
    private static final Map<String, String> TESTED = new HashMap<>();
    private static final Map<String, String[]> GATED = new HashMap<>();
    /**
     * Concurrent because computeIfAbsent may run on several threads. Caching means each mod's
     * version is checked, and any warning logged, only once.
     */
    private static final Map<String, Boolean> CHECKED = new ConcurrentHashMap<>();

    static {
        TESTED.put(ARGENTUM, "1.0");
        TESTED.put(CELERITAS, "2.5");
        gate("sodium.MixinDefaultChunkRendererLobby", SODIUM);
        gate("sodium.MixinShaderChunkRendererLobby", SODIUM);
        gate("sodium.MixinShaderChunkRendererPipelineLobby", SODIUM);
        gate("sodium.MixinShaderLoaderLobby", SODIUM);
        gate("sodium.MixinSodiumWorldRendererLobby", SODIUM);
        gate("iris.MixinIrisDHCompat", IRIS);
        gate("iris.MixinIrisPipelineManager", IRIS);
        gate("iris.MixinIrisTransformPatcher", IRIS);
        // these need both mods to be on a usable version
        gate("argentum.MixinCeleritasBlockEntityLobby", ARGENTUM, CELERITAS);
        gate("argentum.MixinCeleritasShaderChunkRendererLobby", ARGENTUM, CELERITAS);
        gate("argentum.MixinCeleritasShaderLoaderLobby", ARGENTUM, CELERITAS);
    }

    private static void gate(String mixin, String... mods) {
        // Keys are full class names so they match the mixinClassName that shouldApplyMixin
        // receives.
        GATED.put(COMPAT + mixin, mods);
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        String[] mods = GATED.get(mixinClassName);
        if (mods != null) {
            for (String mod : mods) {
                // Every listed mod must pass. One failing mod skips the mixin before the
                // constraint checks in super run.
                if (!compatEnabled(mod)) return false;
            }
        }
        return super.shouldApplyMixin(targetClassName, mixinClassName);
    }

    /**
     * Whether the enhancements gated on {@code modId} should apply. True when the mod has no
     * tested version on record, is absent, or is on the tested version range; false (with a
     * log line) otherwise. The result is cached per mod id.
     */
    public static boolean compatEnabled(String modId) {
        return CHECKED.computeIfAbsent(modId, PolyPlusMixinPlugin::check);
    }

    private static boolean check(String modId) {
        String tested = TESTED.get(modId);
        // Mods with no tested version on record, such as sodium and iris here, always pass.
        if (tested == null) return true;
        Optional<ModContainer> mod = FabricLoader.getInstance().getModContainer(modId);
        if (!mod.isPresent()) return true;
        String version = mod.get().getMetadata().getVersion().getFriendlyString();
        // The trailing dot makes "1.0" accept "1.0.3" but not "1.01".
        if (version.equals(tested) || version.startsWith(tested + ".")) return true;
        LOGGER.warn("Lobby enhancements for {} are disabled: version {} is outside the tested {}.x range", modId, version, tested);
        return false;
    }
}
