// Stand-in for OneConfig's sidebar page group (the maker's library, not served): a titled group of
// pages, groups in their order.
package org.melmevik.oneconfig.api.ui.v1.page

class PageGroup private constructor(val id: String, val title: PageText, val order: Int) {
    companion object {
        @JvmField
        val PERSONALIZATION = PageGroup("oneconfig:personalization", PageText.translatable("oneconfig.pagegroup.personalization", "Personalization"), 100)

        @JvmStatic
        fun create(id: String, title: PageText, order: Int): PageGroup = PageGroup(id, title, order)
    }
}
