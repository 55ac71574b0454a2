// Stand-in for OneConfig's config screen body (internals, not served): the tree's options, as the
// config page shows them.
package org.melmevik.oneconfig.internal.ui.screens

import androidx.compose.runtime.Composable
import org.melmevik.oneconfig.api.config.v1.Tree

@Composable
fun ConfigScreen(tree: Tree, idPrefix: String, showCategories: String?) = ModConfig(tree.id)
