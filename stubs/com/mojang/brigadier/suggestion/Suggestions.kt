// Stand-in for Brigadier's suggestions (Mojang's command library; no registry serves it): the words
// offered for the argument being typed.
package com.mojang.brigadier.suggestion

class Suggestions(val list: List<String>)
