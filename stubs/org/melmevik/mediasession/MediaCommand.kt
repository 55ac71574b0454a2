// Stand-in for the maker's system media session library (org.melmevik.mediasession, not served): the
// commands a player can be sent.
package org.melmevik.mediasession

enum class MediaCommand { Previous, Toggle, Next }
