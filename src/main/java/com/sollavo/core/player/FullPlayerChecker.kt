/*
 * Reports whether the page lists held by SollavoDataStore include a page of type FULLPLAYERHOME.
 * The client features are checked first and the page features second, and the first match returns
 * true. A null at any level, or an empty list, counts as no match.
 */
package com.sollavo.core.player

import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.PageModel

object FullPlayerChecker {

    fun isFullPlayerHome(): Boolean {
        val targetType = PageModel.Type.FULLPLAYERHOME

        // Both are read once per call, so the result reflects whatever the store holds at that
        // moment.
        val clientFeatures = SollavoDataStore.getInstance().clientFeatures
        val pageFeatures = SollavoDataStore.getInstance().pageFeatures

        if (clientFeatures != null &&
                clientFeatures.pagesModel != null &&
                clientFeatures.pagesModel.pages != null) {
            if (searchForFullPlayerType(clientFeatures.pagesModel.pages, targetType)) {
                return true
            }
        }

        if (pageFeatures != null &&
                pageFeatures.pagesModel != null &&
                pageFeatures.pagesModel.pages != null) {
            if (searchForFullPlayerType(pageFeatures.pagesModel.pages, targetType)) {
                return true
            }
        }

        return false
    }

    private fun searchForFullPlayerType(pages: List<PageModel>?, target: PageModel.Type): Boolean {
        if (pages != null && !pages.isEmpty()) {
            for (item in pages) {
                // Identity comparison works here because each enum constant is a single instance.
                if (item.type === target) {
                    return true
                }
            }
        }
        return false
    }
}
