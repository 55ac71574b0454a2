/*
 * Builds one settings tree, with its title, icon path and a single mouse sensitivity page, then
 * registers it in the sidebar.
 */
package org.melmevik.polyplus.client.gui.screens.settings

// ---- Controls & Input & Box ----
// Adds the controls and input settings tree to the sidebar.
fun registerInputSettingsPages() {
    Tree_Primary("Controls & Input & Box", "google/material-symbols/mouse.svg") {
        Page("Mouse & Sensitivity", {

        }) {

        }
    }.addToSidebar()
}
