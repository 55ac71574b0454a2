/*
 * Names the four views a friend list can be filtered by.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

enum class FriendFilter { All, Online, Requests, Blocked }
