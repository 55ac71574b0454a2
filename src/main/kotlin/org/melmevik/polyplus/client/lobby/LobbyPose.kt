/*
 * Two poses, STANDING and CROUCHING, carrying no data or behaviour.
 */
package org.melmevik.polyplus.client.lobby

enum class LobbyPose { STANDING, CROUCHING }
