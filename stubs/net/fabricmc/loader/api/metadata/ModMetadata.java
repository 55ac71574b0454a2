// Stand-in for Fabric loader's mod metadata, read from a mod's fabric.mod.json.
package net.fabricmc.loader.api.metadata;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import net.fabricmc.loader.api.Version;

public final class ModMetadata {
    private final String id;
    private final String name;
    private final Version version;
    private final List<Person> authors;
    private final List<Person> contributors;
    private final String description;

    public ModMetadata(String id, String name, String version) {
        this(id, name, version, List.of());
    }

    public ModMetadata(String id, String name, String version, List<Person> authors) {
        this(id, name, version, authors, List.of(), "");
    }

    public ModMetadata(String id, String name, String version, List<Person> authors, List<Person> contributors, String description) {
        this.id = id;
        this.name = name;
        this.version = Version.parse(version);
        this.authors = List.copyOf(authors);
        this.contributors = List.copyOf(contributors);
        this.description = description;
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

    public Collection<Person> getAuthors() {
        return authors;
    }

    public Collection<Person> getContributors() {
        return contributors;
    }

    public String getDescription() {
        return description;
    }

    /** The mod's icon for [size] pixels: the stand-in's mods declare none. */
    public Optional<String> getIconPath(int size) {
        // Fabric gives the icon path declared in the mod's fabric.mod.json, if it declares one;
        // this stub ignores size and always gives empty.
        return Optional.empty();
    }
}
