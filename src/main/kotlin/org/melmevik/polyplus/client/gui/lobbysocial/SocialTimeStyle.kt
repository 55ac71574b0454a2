/*
 * Two named options for a time display style: relative or clock.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

enum class SocialTimeStyle { Relative, Clock }
