/*
 * Two named options for a timeline layout: bubbles or rows.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

enum class SocialTimeline { Bubbles, Rows }
