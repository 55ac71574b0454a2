// Stand-in for OneConfig's switch option annotation: a saved on/off setting.
package org.melmevik.oneconfig.api.config.v1.annotations

annotation class Switch(val title: String = "", val description: String = "", val subcategory: String = "")
