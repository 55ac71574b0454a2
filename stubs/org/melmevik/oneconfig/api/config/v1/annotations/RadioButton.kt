// Stand-in for OneConfig's radio button option annotation: a saved choice (its index) among options.
package org.melmevik.oneconfig.api.config.v1.annotations

annotation class RadioButton(
    val title: String = "",
    val description: String = "",
    val subcategory: String = "",
    val options: Array<String> = [],
)
