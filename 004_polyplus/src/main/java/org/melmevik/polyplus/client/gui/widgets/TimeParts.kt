/*
 * Holds digit text and marker text, and whether the marker comes first.
 */
package org.melmevik.polyplus.client.gui.widgets

internal class TimeParts(val digits: String, val marker: String, val markerFirst: Boolean)
