/*
 * Gives every file a null content type, so all rows share one type.
 */
package com.eldeza.app.ui.screens

import com.eldeza.app.data.network.model.ShareFile

/** 列表项默认的 contentType：不区分类型。 */
object ILanzouCloudScreenItemsDefault1 : Function1<ShareFile, Any?> {
    override operator fun invoke(p1: ShareFile): Any? = null
}
