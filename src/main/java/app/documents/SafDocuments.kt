/*
 * Maps slash-separated paths onto Storage Access Framework documents inside one granted tree, then
 * creates folders, lists, renames, deletes and opens them. A path starts with the tree's root id,
 * then the root's current display name, then one segment per level, and is resolved by walking
 * child listings from the tree root. Writes use two steps: createFile receives data into a hidden
 * temporary sibling and returns a JSON token. That token must then go to finishTransfer to publish
 * the data under the real name, or to discardTransfer to delete it. Provider rows become JSON
 * entries with sizes in bytes and times in seconds.
 */
package app.documents

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.webkit.MimeTypeMap
import org.json.JSONArray
import org.json.JSONObject
import java.io.FileNotFoundException
import java.util.Locale
import java.util.UUID

/**
 * Provides the path-addressed document operations on a granted document tree.
 */
class SafDocuments(context: Context, private val treeUri: Uri, private val descriptors: DescriptorJsonMapper) {
    /**
     * Cached once at construction, and relativeSegments requires every incoming path to start with
     * it, so a path built for another tree is rejected.
     */
    private val rootId = SafUtils.treeRootId(treeUri)
    private val resolver = context.contentResolver
    /**
     * Column order matters because queryInfo and listChildren read by index: 0 id, 1 display name,
     * 2 MIME type, 3 size, 4 last-modified milliseconds.
     */
    private val projection = arrayOf("document_id", "_display_name", "mime_type", "_size", "last_modified")

    /**
     * Every missing segment is created as a folder, including the last one; if the last one
     * already exists as a file, resolution succeeds but the directory check below rejects it.
     */
    fun createFolder(path: String) {
        val folder = resolveDocument(path, createParents = true) ?: throw java.io.IOException("Unable to create folder")
        val metadata = queryInfo(folder)
        if (metadata == null || !metadata.getBoolean("directory")) {
            throw IllegalStateException("The destination is not a folder")
        }
    }

    fun createFile(path: String, overwrite: Boolean): JSONObject {
        val destination = resolveDocument(path)
        // An existing target is replaced only when the caller passes overwrite, and otherwise the
        // call fails before anything is created.
        if (destination != null && !overwrite) {
            throw IllegalStateException("Document overwrite requires confirmation")
        }
        if (destination != null) {
            val destinationInfo = queryInfo(destination)
            // A null metadata result counts as a folder here, so an unreadable target is never
            // replaced.
            if (destinationInfo == null || destinationInfo.getBoolean("directory")) {
                throw IllegalArgumentException("Cannot replace a folder with a file")
            }
        }
        // Missing parent folders are created on demand, while the final name is validated
        // separately as one segment.
        val parent = resolveDocument(path.substringBeforeLast('/'), createParents = true)
            ?: throw FileNotFoundException("Destination folder no longer exists")
        val name = SafUtils.validateSegment(path.substringAfterLast('/'))
        // Receive into a hidden temporary document in the destination folder.
        val transfer = DocumentsContract.createDocument(
            resolver,
            parent,
            getMimeType(name),
            tempFileName(name, "download"),
        ) ?: throw java.io.IOException("Unable to create the receiving file")
        // If opening or describing the descriptor fails, the temporary document is deleted; a
        // cleanup failure is attached to the first error instead of hiding it.
        try {
            val descriptor = resolver.openFileDescriptor(transfer, "rw")
                ?: throw java.io.IOException("Unable to open the receiving file")
            // The token carries uri for the temporary document, path for the target, and original
            // as the replaced document's URI or JSON null for a new file; finishTransfer and
            // discardTransfer read these keys.
            return descriptors.describe(descriptor)
                .put("uri", transfer.toString())
                .put("path", path)
                .put("original", destination?.toString() ?: JSONObject.NULL)
        } catch (error: Exception) {
            try {
                if (!DocumentsContract.deleteDocument(resolver, transfer)) {
                    throw IllegalStateException("Unable to remove the receiving file")
                }
            } catch (cleanupError: Exception) {
                error.addSuppressed(cleanupError)
                throw java.io.IOException(
                    "${error.message ?: error.javaClass.simpleName}; " +
                        "temporary file cleanup failed: ${cleanupError.message}",
                    error,
                )
            }
            throw error
        }
    }

    /**
     * Publishes a transfer by renaming, so the old contents stay reachable under some name at
     * every step until the final delete.
     */
    fun finishTransfer(token: JSONObject) {
        val path = token.getString("path")
        val name = SafUtils.validateSegment(path.substringAfterLast('/'))
        val destination = resolveDocument(path)
        val expectedOriginal = if (token.isNull("original")) null else token.getString("original")
        // Compares the target's current URI string with the one captured by createFile. For
        // example, if a new-file transfer started with original null and a file later appeared at
        // the path, destination is non-null and the call stops without touching the temporary
        // document.
        if (destination?.toString() != expectedOriginal) {
            // Saved data is intentionally retained when the target changed during transfer.
            throw IllegalStateException(
                "The destination changed during the transfer; the received data was retained",
            )
        }
        var backup: Uri? = null
        // Preserve the existing document under a temporary name
        // instead of losing it before the new document is published.
        if (destination != null) {
            // The backup URI is kept from the rename result because a rename can yield a different
            // document URI; rollback and the final delete use this value.
            backup = renameDocument(destination, tempFileName(name, "backup"))
        }
        try {
            val transfer = Uri.parse(token.getString("uri"))
            renameDocument(transfer, name)
        } catch (error: Exception) {
            // On failure the backup is renamed back to the target name; if that also fails, the
            // message includes the backup URI so the old contents can still be found.
            if (backup != null) {
                try {
                    renameDocument(backup, name)
                } catch (rollbackError: Exception) {
                    error.addSuppressed(rollbackError)
                    throw java.io.IOException(
                        "Publishing failed and the original remains in $backup: " +
                            rollbackError.message,
                        error,
                    )
                }
            }
            throw error
        }
        // The backup is deleted only after the new document holds the final name; a refused delete
        // leaves both documents and reports the leftover URI.
        if (backup != null && !DocumentsContract.deleteDocument(resolver, backup)) {
            throw java.io.IOException(
                "File saved, but the previous copy could not be removed: $backup",
            )
        }
    }

    fun discardTransfer(token: JSONObject) {
        // Only the temporary document named in the token is deleted; the target path is not
        // consulted.
        if (!DocumentsContract.deleteDocument(resolver, Uri.parse(token.getString("uri")))) {
            throw IllegalStateException("Unable to remove the canceled transfer")
        }
    }

    fun listFolder(path: String): JSONArray {
        val document = requireDocument(path)
        // Only the JSON entries are returned, and each of them already holds its child URI under
        // uri.
        return JSONArray(listChildren(document).map { it.second })
    }

    fun rename(path: String, name: String) {
        // An empty segment list means the path names the tree root itself, which rename and delete
        // refuse.
        if (relativeSegments(path).isEmpty()) {
            throw IllegalArgumentException("Cannot rename a shared root")
        }
        // The new name is validated as one segment before it joins the path.
        val destination = path.substringBeforeLast('/') + "/" + SafUtils.validateSegment(name)
        // Any document, file or folder, that already holds the new name in the same folder stops
        // the rename before the source is touched.
        if (resolveDocument(destination) != null) {
            throw java.io.IOException(
                "A file already exists at the destination. Rename the file or select another folder.",
            )
        }
        renameDocument(requireDocument(path), name)
    }

    fun delete(path: String) {
        if (relativeSegments(path).isEmpty()) {
            throw IllegalArgumentException("Cannot delete a shared root")
        }
        // A false result from the provider is turned into an exception.
        if (!DocumentsContract.deleteDocument(resolver, requireDocument(path))) {
            throw IllegalStateException("Unable to delete document")
        }
    }

    /**
     * Returns null when a segment is missing, but still throws for a malformed path or a root
     * whose name changed.
     */
    fun findDocument(path: String): JSONObject? = resolveDocument(path)?.let(::queryInfo)
    fun openDocument(path: String): JSONObject =
        descriptors.describe(
            resolver.openFileDescriptor(requireDocument(path), "r")
                ?: throw java.io.IOException("Unable to open document"),
        )

    private fun getRootDocument(): Uri =
        DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri))

    /**
     * Queried on every call, so renaming the granted folder in the provider invalidates all paths
     * built with the old name.
     */
    private fun getRootName(): String =
        queryInfo(getRootDocument())?.getString("name") ?: throw FileNotFoundException(
            "The selected document no longer exists",
        )

    private fun requireDocument(path: String): Uri =
        resolveDocument(path) ?: throw FileNotFoundException("Document does not exist: $path")

    /**
     * Costs one child listing per segment and matches exact display names only.
     */
    private fun resolveDocument(logicalPath: String, createParents: Boolean = false): Uri? {
        var current = getRootDocument()
        // Walk down one child lookup at a time, optionally creating missing folders.
        for (name in relativeSegments(logicalPath)) {
            val parent = current
            val children = listChildren(current).filter { it.second.getString("name") == name }
            // Duplicate display names make the path ambiguous, so resolution fails instead of
            // picking one.
            if (children.size > 1) {
                throw IllegalStateException("The provider returned multiple documents named $name")
            }
            val next = children.firstOrNull()?.first
            if (next != null) {
                current = next
            } else if (createParents) {
                current = DocumentsContract.createDocument(
                    resolver,
                    parent,
                    DocumentsContract.Document.MIME_TYPE_DIR,
                    name,
                ) ?: throw java.io.IOException("Unable to create folder $name")
                // The new folder must carry exactly the requested name, otherwise later lookups by
                // that name would not find it.
                if (queryInfo(current)?.getString("name") != name) {
                    throw IllegalStateException("The provider cannot preserve folder name: $name")
                }
            } else return null
        }
        return current
    }

    // Splits a path below the cached root id; its first segment must still be the root's current name.
    private fun relativeSegments(logicalPath: String): List<String> {
        // For a path made of the root id, a slash and Docs/a/b.txt, with root display name Docs,
        // the segments are Docs, a, b.txt and the result is a, b.txt; the root id plus /Docs alone
        // yields an empty list, meaning the root.
        val segments = logicalPath.removePrefix("$rootId/").split('/')
        if (!logicalPath.startsWith("$rootId/") || segments.first() != getRootName()) {
            throw IllegalArgumentException(
                "The selected document was moved or renamed. Select it again.",
            )
        }
        // Every segment, the root name included, passes validateSegment before any lookup uses it.
        for (segment in segments) {
            SafUtils.validateSegment(segment)
        }
        return segments.drop(1)
    }

    private fun renameDocument(document: Uri, name: String): Uri {
        // The returned URI replaces the input, and callers must use it afterwards.
        val renamed = DocumentsContract.renameDocument(resolver, document, name)
            ?: throw java.io.IOException(
                "Unable to publish the received file; the partial file was retained",
            )
        // Require the exact requested display name in the resulting document metadata.
        if (queryInfo(renamed)?.getString("name") != name) {
            throw IllegalStateException("The provider changed the saved filename")
        }
        return renamed
    }

    // A missing row is reported as an error, like a failed query.
    private fun queryInfo(document: Uri): JSONObject? =
        resolver.query(document, projection, null, null, null)?.use { cursor ->
            if (!cursor.moveToFirst()) {
                // An empty result yields null, which callers treat as a missing document; only a
                // null cursor throws.
                null
            } else {
                val directory = cursor.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR
                // A null size column becomes -1 rather than 0.
                val size = if (cursor.isNull(3)) -1L else cursor.getLong(3)
                // Milliseconds are truncated to whole seconds, so 1,700 ms is stored as 1.
                SafUtils.buildEntry(cursor.getString(1), directory, size)
                    .put("modified", cursor.getLong(4) / 1000L)
                    .put("uri", document.toString())
            }
        } ?: throw java.io.IOException("Unable to query the selected document")

    private fun listChildren(parent: Uri): List<Pair<Uri, JSONObject>> {
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(
            treeUri,
            DocumentsContract.getDocumentId(parent),
        )
        val cursor = resolver.query(children, projection, null, null, null)
            ?: throw java.io.IOException("Unable to list the selected folder")
        return cursor.use {
            SafUtils.checkCursor(
                it,
                "Unable to list the selected folder",
                "The selected folder is still loading. Try again.",
            )
            // Rows are mapped lazily, but toList runs inside use, so every row is read before the
            // cursor closes.
            generateSequence { if (it.moveToNext()) it else null }.map { row ->
                val child = DocumentsContract.buildDocumentUriUsingTree(treeUri, row.getString(0))
                child to SafUtils.buildEntry(
                    SafUtils.validateSegment(row.getString(1)),
                    row.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR,
                    if (row.isNull(3)) -1L else row.getLong(3),
                ).put("modified", row.getLong(4) / 1000L).put("uri", child.toString())
            }.toList()
        }
    }

    companion object {
        /**
         * For report.pdf with purpose backup, the result is a dot-prefixed name with a random UUID
         * that ends in .backup.pdf; a name without a dot gets no extension, and archive.tar.gz
         * keeps only .gz.
         */
        private fun tempFileName(name: String, purpose: String): String {
            val extension = name.substringAfterLast('.', "").let {
                if (it.isEmpty()) "" else ".$it"
            }
            return ".rustdesk-${UUID.randomUUID()}.$purpose$extension"
        }

        /**
         * The extension is lowercased before lookup, so PHOTO.JPG resolves like photo.jpg; an
         * extension the map does not know falls back to application/octet-stream.
         */
        private fun getMimeType(name: String): String = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
            name.substringAfterLast('.', "").lowercase(Locale.ROOT)
        ) ?: "application/octet-stream"
    }
}
