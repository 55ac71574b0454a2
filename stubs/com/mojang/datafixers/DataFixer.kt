// Stand-in for DataFixerUpper's data fixer (Mojang library, not on Maven Central): what upgrades saved
// data to the running version. The stand-in host's saves are always current, so it has no fixes.
package com.mojang.datafixers

interface DataFixer
