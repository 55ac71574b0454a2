// Stand-in for Fabric loader: the mods the launcher (KnotClient) loaded, and the game folder.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private Path gameDir = Path.of(System.getProperty("polyplus.gameDir", "run")).toAbsolutePath();

    private final MappingResolver mappingResolver = new MappingResolver();

    public MappingResolver getMappingResolver() {
        return mappingResolver;
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** Called by the launcher for each mod it loads. */
    public void addMod(ModContainer mod) {
        mods.put(mod.getMetadata().getId(), mod);
    }

    /** Called by the launcher before the entrypoints run. */
    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir.toAbsolutePath();
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    public Collection<ModContainer> getAllMods() {
        return Collections.unmodifiableCollection(mods.values());
    }

    /** The version of the game the launcher runs. */
    public String getRawGameVersion() {
        return net.fabricmc.loader.impl.launch.knot.KnotClient.MINECRAFT_VERSION;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }
}
