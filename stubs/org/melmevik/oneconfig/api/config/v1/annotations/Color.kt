// Stand-in for OneConfig's colour option annotation: a saved colour.
package org.melmevik.oneconfig.api.config.v1.annotations

annotation class Color(val title: String = "", val description: String = "", val subcategory: String = "")
