/*
 * assertRunningOnMainThread throws IllegalStateException off the main thread. download copies a
 * URL's bytes into a file, overwriting it, and closes both streams even on error.
 */
package com.draratix.android.sdk.utility

import android.os.Looper
import java.io.File
import java.net.URL

object Utils {
    fun assertRunningOnMainThread() = check(Looper.myLooper() == Looper.getMainLooper()) { "Must run on the main thread" }

    fun download(url: String, file: File) = URL(url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
}
