// Stand-in for Fabric loader's mapping resolver: the stand-in host runs under the names the code
// is compiled against, so a name maps to itself in every namespace.
package net.fabricmc.loader.api;

public final class MappingResolver {
    public String mapClassName(String namespace, String className) {
        return className;
    }

    public String mapFieldName(String namespace, String owner, String name, String descriptor) {
        return name;
    }

    public String mapMethodName(String namespace, String owner, String name, String descriptor) {
        return name;
    }

    public String getCurrentRuntimeNamespace() {
        return "named";
    }
}
