/*
 * Stand-in for the device's MediaStore (content://media/...), which Robolectric does not have: the app's web
 * downloads insert into MediaStore.Downloads, write through openOutputStream, clear IS_PENDING, and the offline cache
 * renames (DISPLAY_NAME) and deletes them. Rows live in memory, file bytes in a temporary folder; the streams of a
 * row are handed to Robolectric's content resolver (a ParcelFileDescriptor cannot be closed on this JVM).
 * Register per test: Robolectric.setupContentProvider(StubMediaStore::class.java, "media").
 */
package com.rennono.nasagant.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files
import org.robolectric.Shadows.shadowOf

class StubMediaStore : ContentProvider() {
    class Row(val id: Long, val collection: Uri, val values: ContentValues, val file: File)

    private val dir: File by lazy { Files.createTempDirectory("mediastore").toFile() }
    private var nextId = 1L
    val rows = linkedMapOf<Long, Row>()

    override fun onCreate() = true

    private fun row(uri: Uri) = runCatching { rows[ContentUris.parseId(uri)] }.getOrNull()

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = nextId++
        val file = File(dir, id.toString())
        rows[id] = Row(id, uri, ContentValues(values ?: ContentValues()), file)
        val rowUri = ContentUris.withAppendedId(uri, id)
        val resolver = shadowOf(context!!.contentResolver)
        resolver.registerOutputStreamSupplier(rowUri) { FileOutputStream(file) }
        resolver.registerInputStreamSupplier(rowUri) { FileInputStream(file) }
        return rowUri
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        val r = row(uri) ?: return 0
        values?.let { r.values.putAll(it) }
        return 1
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val r = row(uri) ?: return 0
        rows.remove(r.id)
        r.file.delete()
        return 1
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val cols = projection ?: arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE)
        val cursor = MatrixCursor(cols)
        val single = row(uri)
        for (r in if (single != null) listOf(single) else rows.values.filter { it.collection == uri }) {
            cursor.addRow(cols.map { c ->
                when (c) {
                    MediaStore.MediaColumns._ID -> r.id
                    MediaStore.MediaColumns.SIZE -> r.file.length()
                    else -> r.values.get(c)
                }
            })
        }
        return cursor
    }

    override fun getType(uri: Uri): String? = row(uri)?.values?.getAsString(MediaStore.MediaColumns.MIME_TYPE)

    /** The bytes written to a row, for checks. */
    fun bytes(uri: Uri): ByteArray? = row(uri)?.file?.takeIf { it.exists() }?.readBytes()
}
