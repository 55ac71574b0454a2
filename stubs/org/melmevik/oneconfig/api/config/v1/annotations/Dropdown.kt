// Stand-in for OneConfig's dropdown option annotation: a saved choice among options.
package org.melmevik.oneconfig.api.config.v1.annotations

annotation class Dropdown(
    val title: String = "",
    val description: String = "",
    val subcategory: String = "",
    val options: Array<String> = [],
)
