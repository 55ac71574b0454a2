// Stand-in for Fabric loader's semantic version: numeric parts compared in order (missing parts
// count as 0), a pre-release ("-beta.1") sorting before its release; "+build" is ignored.
package net.fabricmc.loader.api;

import java.util.Arrays;

public final class SemanticVersion extends Version implements Comparable<SemanticVersion> {
    private final int[] parts;
    private final String prerelease;

    private SemanticVersion(String text, int[] parts, String prerelease) {
        super(text);
        this.parts = parts;
        this.prerelease = prerelease;
    }

    /** Throws IllegalArgumentException when the text is not a semantic version. */
    public static SemanticVersion parse(String text) {
        String core = text.split("\\+", 2)[0];
        String[] split = core.split("-", 2);
        if (!split[0].matches("\\d+(\\.\\d+)*")) throw new IllegalArgumentException("Not a semantic version: " + text);
        int[] parts = Arrays.stream(split[0].split("\\.")).mapToInt(Integer::parseInt).toArray();
        return new SemanticVersion(text, parts, split.length > 1 ? split[1] : null);
    }

    @Override
    public int compareTo(SemanticVersion other) {
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            if (a != b) return Integer.compare(a, b);
        }
        if (prerelease == null || other.prerelease == null) {
            return prerelease == null ? (other.prerelease == null ? 0 : 1) : -1;
        }
        return prerelease.compareTo(other.prerelease);
    }
}
