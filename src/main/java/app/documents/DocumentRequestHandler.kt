/*
 * Parses one JSON request, finds the granted tree named by its path's first segment, and
 * dispatches on "method" to that tree's cached SafDocuments. The call's return value, or its
 * exception message, goes back to the caller as a JSON string.
 */
package app.documents

import android.content.Context
import android.net.Uri
import org.json.JSONException
import org.json.JSONObject

/**
 * Runs the native core's JSON document requests through SafDocuments on the granted trees.
 */
class DocumentRequestHandler(private val context: Context) {
    private val descriptors = DescriptorJsonMapper()
    /**
     * One SafDocuments per tree URI for the application's life.
     */
    private val documents = HashMap<Uri, SafDocuments>()

    /**
     * Answers {"result": ...} or, where the operation throws, {"error": message}.
     */
    @Throws(JSONException::class)
    fun handle(request: String): String {
        // Parsing sits outside the try, so text that is not JSON throws JSONException to the
        // caller instead of giving {"error": ...}.
        val json = JSONObject(request)
        val answer = try {
            // Unit and null both map to JSONObject.NULL, since put with a plain null would drop
            // the "result" key.
            JSONObject().put("result", run(json).takeUnless { it == Unit } ?: JSONObject.NULL)
        } catch (error: Exception) {
            // An exception without a message reports its class name instead.
            JSONObject().put("error", error.message ?: error.javaClass.simpleName)
        }
        return answer.toString()
    }

    private fun run(json: JSONObject): Any? {
        val token = json.optJSONObject("token")
        // Transfer requests carry the token's own path, which wins over the top-level one, so
        // callers can send "" as path.
        val path = token?.getString("path") ?: json.getString("path")
        val documents = documentsFor(path)
        return when (val method = json.getString("method")) {
            "createFolder" -> documents.createFolder(path)
            "createFile" -> documents.createFile(path, json.optBoolean("overwrite"))
            "finishTransfer" -> documents.finishTransfer(json.getJSONObject("token"))
            "discardTransfer" -> documents.discardTransfer(json.getJSONObject("token"))
            "listFolder" -> documents.listFolder(path)
            "rename" -> documents.rename(path, json.getString("name"))
            "delete" -> documents.delete(path)
            "findDocument" -> documents.findDocument(path)
            "openDocument" -> documents.openDocument(path)
            else -> throw IllegalArgumentException("Unknown method: $method")
        }
    }

    /**
     * Picks the granted tree whose root id is the path's first segment.
     */
    private fun documentsFor(path: String): SafDocuments {
        // For "R/Docs/f.txt" the id is "R"; a path with no '/' is used whole.
        val rootId = path.substringBefore('/')
        // Grants are read fresh on each request, so a tree whose permission is gone is refused
        // even if its SafDocuments is still cached.
        val tree = context.contentResolver.persistedUriPermissions.map { it.uri }
            .firstOrNull { SafUtils.treeRootId(it) == rootId }
            ?: throw IllegalArgumentException("The folder is not granted: $rootId")
        // The cache is locked so that concurrent requests for one tree create at most one
        // SafDocuments.
        return synchronized(documents) {
            documents.getOrPut(tree) { SafDocuments(context, tree, descriptors) }
        }
    }
}
