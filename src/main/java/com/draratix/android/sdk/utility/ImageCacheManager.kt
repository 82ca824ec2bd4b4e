/*
 * Downloads an image into the cache dir, named after the text following the last slash. A URL
 * ending in img/i.png is saved as i.png.
 */
package com.draratix.android.sdk.utility

import android.content.Context
import java.io.File

class ImageCacheManager(private val context: Context) {
    fun cacheImage(url: String) = Utils.download(url, File(context.cacheDir, url.substringAfterLast('/')))
}
