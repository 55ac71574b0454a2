/*
 * Eight fixed region constants, ordered from Tour first to Scene last.
 */
package org.melmevik.polyplus.client.gui

enum class A11yRegion {
    Tour,
    Nav,
    Tools,
    Banner,
    Play,
    Page,
    Bar,
    Scene,
}
