package org.melmevik.polyplus.client.gui.events

/** What a copy pill is carrying. */
enum class PillKind { Ready, Tasks, Next }
