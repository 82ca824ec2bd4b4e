/*
 * Stores the core script as draratix_core.js in app files. Reading returns null and writing
 * returns false on IOException instead of throwing, and each write overwrites earlier content.
 */
package com.draratix.android.sdk.core

import android.content.Context
import java.io.File
import java.io.IOException

class StorageHelper(context: Context) {
    private val file = File(context.filesDir, "draratix_core.js")

    fun isCoreJSFileExist() = file.exists()

    fun readCoreJSFile(): String? = try { file.readText() } catch (e: IOException) { null }

    fun writeToCoreJSFile(js: String) = try { file.writeText(js); true } catch (e: IOException) { false }

    fun deleteCoreJSFile() = file.delete()
}
