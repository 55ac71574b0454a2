// Stand-in for OneConfig's slider option annotation: a saved number in [min, max].
package org.melmevik.oneconfig.api.config.v1.annotations

annotation class Slider(
    val title: String = "",
    val description: String = "",
    val subcategory: String = "",
    val min: Float = 0f,
    val max: Float = 100f,
    val step: Float = 0f,
)
