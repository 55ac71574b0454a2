/*
 * Four filter choices for a thread list: all, direct, groups, special.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

enum class ThreadFilter {
    All, Direct, Groups, Special
}
