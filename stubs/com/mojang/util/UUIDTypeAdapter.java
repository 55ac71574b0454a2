// Stand-in for authlib's UUID text adapter (host library, not on Maven Central): reads a profile
// id written with or without dashes.
package com.mojang.util;

import java.util.UUID;

public final class UUIDTypeAdapter {
    private UUIDTypeAdapter() {
    }

    public static UUID fromString(String input) {
        return UUID.fromString(input.replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5"));
    }
}
