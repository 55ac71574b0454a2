// Stand-in for Fabric loader's mod author entry: a name from a fabric.mod.json "authors" list.
package net.fabricmc.loader.api.metadata;

public final class Person {
    private final String name;

    public Person(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
