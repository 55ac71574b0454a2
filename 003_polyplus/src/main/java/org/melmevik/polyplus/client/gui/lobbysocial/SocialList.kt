package org.melmevik.polyplus.client.gui.lobbysocial

internal enum class SocialList { Friends, Incoming, Outgoing, Blocked, Threads }
