/*
 * Five fixed values; an exhaustive when over them must handle each one.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

enum class SocialList { Friends, Incoming, Outgoing, Blocked, Threads }
