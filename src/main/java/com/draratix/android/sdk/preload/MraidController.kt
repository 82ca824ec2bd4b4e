/*
 * Downloads the MRAID script into draratix_mraid.js, overwriting any earlier copy. url is set only
 * after the download returns, so it keeps its old value, or null, if the download throws.
 */
package com.draratix.android.sdk.preload

import android.content.Context
import com.draratix.android.sdk.model.QueryParameters
import com.draratix.android.sdk.utility.Utils
import java.io.File

class MraidController(context: Context, queryParameters: QueryParameters) {
    private val file = File(context.filesDir, "draratix_mraid.js")
    var url: String? = null
        private set

    fun preloadMraid(url: String) {
        Utils.download(url, file)
        this.url = url
    }
}
