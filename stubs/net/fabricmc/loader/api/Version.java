// Stand-in for Fabric loader's mod version; parse gives a SemanticVersion where the text is one.
package net.fabricmc.loader.api;

public class Version {
    private final String friendly;

    public Version(String friendly) {
        this.friendly = friendly;
    }

    public static Version parse(String text) {
        try {
            return SemanticVersion.parse(text);
        } catch (IllegalArgumentException notSemantic) {
            return new Version(text);
        }
    }

    public String getFriendlyString() {
        return friendly;
    }

    @Override
    public String toString() {
        return friendly;
    }
}
