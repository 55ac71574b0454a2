/*
 * A sealed marker for recording view states; Kotlin requires implementations to share this package
 * and module.
 */
package org.melmevik.polyplus.client.gui.pausescreen

internal sealed interface RecordingView
