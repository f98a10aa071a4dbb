// Stand-in for the system's documents provider, which Robolectric does not have: a provider over
// local folders that answers only what DocumentsContract sends. A document id is the file's
// absolute path. It extends plain ContentProvider because Robolectric reaches the 5-argument
// query, which DocumentsProvider makes final.
package documents

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File
import java.io.FileNotFoundException

class LocalDocumentsProvider : ContentProvider() {
    override fun onCreate() = true

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?,
    ): Cursor {
        val file = file(uri)
        val files = when {
            uri.lastPathSegment == "children" -> file.listFiles()?.toList().orEmpty()
            file.exists() -> listOf(file)
            else -> emptyList()
        }
        return MatrixCursor(projection).apply {
            for (each in files) {
                addRow(projection!!.map { column ->
                    when (column) {
                        Document.COLUMN_DOCUMENT_ID -> each.path
                        Document.COLUMN_DISPLAY_NAME -> each.name
                        // Files always get application/octet-stream, unlike the system external
                        // storage provider, which guesses the MIME type from the file extension.
                        Document.COLUMN_MIME_TYPE ->
                            if (each.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream"
                        Document.COLUMN_SIZE -> each.length()
                        Document.COLUMN_LAST_MODIFIED -> each.lastModified()
                        else -> null
                    }
                })
            }
        }
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        @Suppress("DEPRECATION")
        val uri = extras!!.getParcelable<Uri>(DocumentsContract.EXTRA_URI)!!
        val file = file(uri)
        val name = extras.getString(Document.COLUMN_DISPLAY_NAME)
        val result = when (method) {
            "android:createDocument" -> File(file, name!!).also {
                val created = if (extras.getString(Document.COLUMN_MIME_TYPE) == Document.MIME_TYPE_DIR) {
                    it.mkdir()
                } else {
                    it.createNewFile()
                }
                if (!created) throw IllegalStateException("Unable to create ${it.path}")
            }
            "android:renameDocument" -> File(file.parentFile, name!!).also {
                if (it.exists() || !file.renameTo(it)) throw IllegalStateException("Unable to rename to ${it.path}")
            }
            "android:deleteDocument" -> file.also {
                if (!it.deleteRecursively()) throw IllegalStateException("Unable to delete ${it.path}")
            }
            else -> throw UnsupportedOperationException(method)
        }
        return Bundle().apply {
            putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, result.path))
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    /**
     * The tree check: a document must lie in the tree that its URI names.
     */
    private fun isChildDocument(parentDocumentId: String, documentId: String) =
        documentId == parentDocumentId || documentId.startsWith("$parentDocumentId/")

    private fun file(uri: Uri): File {
        val documentId = DocumentsContract.getDocumentId(uri)
        if (!isChildDocument(DocumentsContract.getTreeDocumentId(uri), documentId)) {
            throw FileNotFoundException("$documentId is not in the granted tree")
        }
        return File(documentId)
    }

    /**
     * Always null, unlike DocumentsProvider, whose getType answers with the document's MIME type.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
}
