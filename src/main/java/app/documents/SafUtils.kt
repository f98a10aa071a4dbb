/*
 * Stateless rules that the document operations share: how a tree URI becomes a path's first
 * segment, which names may form a segment, and how entries and provider cursor states turn into
 * JSON or exceptions.
 */
package app.documents

import android.database.Cursor
import android.net.Uri
import android.provider.DocumentsContract
import org.json.JSONObject
import java.util.UUID

/**
 * Path and metadata rules shared by the document operations.
 */
object SafUtils {
    /**
     * Stable for one tree URI, different for different trees, and free of '/'.
     */
    fun treeRootId(treeUri: Uri): String = UUID.nameUUIDFromBytes(treeUri.toString().toByteArray()).toString()

    /**
     * Returns the name when it can stand as one path segment.
     */
    fun validateSegment(name: String): String {
        // Rejecting "." and ".." keeps a path from climbing out of its folder; "$root/../f.txt"
        // fails with "Invalid name: ..".
        if (name.isEmpty() || name == "." || name == ".." || '/' in name) {
            throw IllegalArgumentException("Invalid name: $name")
        }
        return name
    }

    fun buildEntry(name: String, directory: Boolean, size: Long): JSONObject =
        JSONObject().put("name", name).put("directory", directory).put("size", size)

    fun checkCursor(cursor: Cursor, errorMessage: String, loadingMessage: String) {
        // The error flag is checked first, so a cursor flagged both with an error and as loading
        // raises IOException.
        if (cursor.extras.containsKey(DocumentsContract.EXTRA_ERROR)) {
            throw java.io.IOException(errorMessage)
        }
        // getBoolean gives false when the key is absent; a loading cursor may hold only part of
        // its rows, so it is refused rather than read.
        if (cursor.extras.getBoolean(DocumentsContract.EXTRA_LOADING)) {
            throw IllegalStateException(loadingMessage)
        }
    }
}
