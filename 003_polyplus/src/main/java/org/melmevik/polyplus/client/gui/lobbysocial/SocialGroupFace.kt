package org.melmevik.polyplus.client.gui.lobbysocial

internal enum class SocialGroupFace { TwoHeads, Grid }
