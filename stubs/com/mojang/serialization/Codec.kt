// Stand-in for DataFixerUpper's codec type (Mojang library, not on Maven Central): only named
// as a type by the files in the build.
package com.mojang.serialization

interface Codec<A>
