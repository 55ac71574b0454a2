// Stand-in for OneConfig's select open look (the maker's library, not served): how a select's
// button shows while its list is open.
package org.melmevik.oneconfig.api.ui.v1.components

enum class SelectOpenStyle { Default, Accent }
