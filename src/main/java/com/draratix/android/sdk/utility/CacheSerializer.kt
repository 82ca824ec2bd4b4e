/*
 * Saves and loads a map of one Serializable type using Java serialization. read gives an empty map
 * when the file is absent. It throws on a corrupt file or on a value that is not of clazz. write
 * copies the map into a HashMap and replaces the whole file.
 */
package com.draratix.android.sdk.utility

import android.content.Context
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

class CacheSerializer<T : Serializable>(private val clazz: Class<T>, context: Context, fileName: String) {
    private val file = File(context.filesDir, fileName)

    fun read(): Map<String, T> = if (!file.exists()) emptyMap() else ObjectInputStream(file.inputStream()).use { input ->
        (input.readObject() as Map<*, *>).entries.associate { it.key as String to clazz.cast(it.value) }
    }

    fun write(map: Map<String, T>) = ObjectOutputStream(file.outputStream()).use { it.writeObject(HashMap(map)) }

    fun delete() = file.delete()
}
