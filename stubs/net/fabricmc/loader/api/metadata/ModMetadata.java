// Stand-in for Fabric loader's mod metadata, read from a mod's fabric.mod.json.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public final class ModMetadata {
    private final String id;
    private final String name;
    private final Version version;

    public ModMetadata(String id, String name, String version) {
        this.id = id;
        this.name = name;
        this.version = Version.parse(version);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Version getVersion() {
        return version;
    }
}
