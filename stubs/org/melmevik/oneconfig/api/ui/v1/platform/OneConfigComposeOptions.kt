// Stand-in for OneConfig's Compose hosting options (the maker's library, not served): the options
// a HUD layer is hosted with; OneConfig's theme is the one the stand-in's content always gets.
package org.melmevik.oneconfig.api.ui.v1.platform

object OneConfigComposeOptions
