// Stand-in for OneConfig's keybind option annotation: a saved keybind option, titled like the others.
package org.melmevik.oneconfig.api.config.v1.annotations

annotation class Keybind(val title: String = "", val description: String = "")
