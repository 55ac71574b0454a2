/*
 * A closed set of two values, so an exhaustive when needs both branches.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

enum class SocialGroupFace { TwoHeads, Grid }
