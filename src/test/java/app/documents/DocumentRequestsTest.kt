/*
 * Drives the document requests end to end under Robolectric. Each test shares a fresh temporary
 * "Docs" folder holding f.txt ("abc") through LocalDocumentsProvider, sends JSON through
 * MainApplication.rustDocumentStorage, and checks both the JSON answer and the real files on disk.
 * Receiving plays the native side by writing into the returned descriptor before the token is
 * finished or discarded.
 */
package app.documents

import android.database.MatrixCursor
import android.os.Bundle
import android.provider.DocumentsContract
import com.torvidex.flutter_hbb.DetachFdShadow
import com.torvidex.flutter_hbb.MainApplication
import com.torvidex.flutter_hbb.readFd
import com.torvidex.flutter_hbb.shareFolder
import com.torvidex.flutter_hbb.writeFd
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.io.IOException

/**
 * DetachFdShadow lets createFile and openDocument hand out descriptor numbers, which plain
 * Robolectric cannot do.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DetachFdShadow::class])
class DocumentRequestsTest {
    @get:Rule
    val temporary = TemporaryFolder()
    private lateinit var app: MainApplication
    private lateinit var folder: File
    private lateinit var root: String

    @Before
    fun share() {
        app = RuntimeEnvironment.getApplication() as MainApplication
        folder = temporary.newFolder("Docs")
        // root comes back as "<tree id>/Docs", the prefix that every path in these tests starts
        // with.
        root = shareFolder(app, folder)
        File(folder, "f.txt").writeText("abc")
    }

    /**
     * Extra pairs become further request keys, such as "overwrite", "name" or "token".
     */
    private fun send(method: String, path: String, vararg more: Pair<String, Any>): JSONObject =
        JSONObject(app.rustDocumentStorage(JSONObject(mapOf("method" to method, "path" to path, *more)).toString()))

    private fun error(method: String, path: String, vararg more: Pair<String, Any>): String =
        send(method, path, *more).getString("error")

    /** createFile, then the native side writes the descriptor; returns the token. */
    private fun receive(path: String, text: String, overwrite: Boolean = false): JSONObject =
        send("createFile", path, "overwrite" to overwrite).getJSONObject("result").also { writeFd(it.getInt("fd"), text) }

    /**
     * Sorted so that assertions do not depend on the order in which the file system lists entries.
     */
    private fun names(dir: File = folder) = dir.list()!!.sorted()

    @Test
    fun createFolderMakesParentsAndRefusesAFile() {
        assertTrue(send("createFolder", "$root/a/b").isNull("result"))
        assertTrue(File(folder, "a/b").isDirectory)
        assertEquals("The destination is not a folder", error("createFolder", "$root/f.txt"))
    }

    @Test
    fun receiveFilePublishesIntoPlace() {
        val token = receive("$root/in/r.txt", "hello")
        // Before finishing, "in" already exists and holds one entry: the data lands in a temporary
        // file beside the destination, not under r.txt.
        assertEquals(1, names(File(folder, "in")).size)
        // The empty path is enough because the token carries the destination.
        assertTrue(send("finishTransfer", "", "token" to token).isNull("result"))
        assertEquals(listOf("r.txt"), names(File(folder, "in")))
        assertEquals("hello", File(folder, "in/r.txt").readText())
    }

    @Test
    fun replacingNeedsOverwriteAndNeverReplacesAFolder() {
        // An existing file is only replaced when the request sets overwrite.
        assertEquals("Document overwrite requires confirmation", error("createFile", "$root/f.txt"))
        File(folder, "d").mkdir()
        assertEquals("Cannot replace a folder with a file", error("createFile", "$root/d", "overwrite" to true))
        send("finishTransfer", "", "token" to receive("$root/f.txt", "new", overwrite = true))
        // Finishing an overwrite leaves no temporary file behind: only d and the replaced f.txt
        // remain.
        assertEquals(listOf("d", "f.txt"), names())
        assertEquals("new", File(folder, "f.txt").readText())
    }

    @Test
    fun changedDestinationKeepsTheReceivedData() {
        val token = receive("$root/g.txt", "received")
        File(folder, "g.txt").writeText("other")
        // g.txt appeared after createFile, so finishing refuses rather than replace a file it was
        // not told about.
        assertTrue(error("finishTransfer", "", "token" to token).startsWith("The destination changed"))
        assertEquals("other", File(folder, "g.txt").readText())
        // Three entries: f.txt, the other g.txt, and the kept temporary file with the received
        // data.
        assertEquals(3, names().size)
    }

    @Test
    fun discardTransferRemovesTheTemporaryFile() {
        val token = receive("$root/h.txt", "x")
        assertTrue(send("discardTransfer", "", "token" to token).isNull("result"))
        assertEquals(listOf("f.txt"), names())
    }

    @Test
    fun listFolderGivesEntries() {
        File(folder, "f.txt").setLastModified(12_345_678L)
        File(folder, "sub").mkdir()
        val entries = send("listFolder", root).getJSONArray("result")
        val file = (0 until entries.length()).map { entries.getJSONObject(it) }.single { it.getString("name") == "f.txt" }
        assertEquals(2, entries.length())
        assertEquals(false, file.getBoolean("directory"))
        assertEquals(3L, file.getLong("size"))
        // 12_345_678 milliseconds come back as 12_345, so "modified" is in whole seconds.
        assertEquals(12_345L, file.getLong("modified"))
        assertTrue(file.getString("uri").startsWith("content://"))
    }

    @Test
    fun renameRefusesTheRootAndAnExistingDestination() {
        assertTrue(send("rename", "$root/f.txt", "name" to "g.txt").isNull("result"))
        assertEquals(listOf("g.txt"), names())
        File(folder, "h.txt").writeText("")
        // h.txt now exists, so the rename is answered with an error.
        assertTrue(error("rename", "$root/g.txt", "name" to "h.txt").startsWith("A file already exists"))
        // A path of only the root id and the folder name names the shared root itself.
        assertEquals("Cannot rename a shared root", error("rename", root, "name" to "x"))
    }

    @Test
    fun deleteRefusesTheRoot() {
        assertTrue(send("delete", "$root/f.txt").isNull("result"))
        assertEquals(emptyList<String>(), names())
        assertEquals("Cannot delete a shared root", error("delete", root))
    }

    @Test
    fun findDocumentGivesTheEntryOrNull() {
        assertEquals("f.txt", send("findDocument", "$root/f.txt").getJSONObject("result").getString("name"))
        // A missing document gives a null result, not an error.
        assertTrue(send("findDocument", "$root/missing").isNull("result"))
    }

    @Test
    fun openDocumentGivesAReadableDescriptor() {
        assertEquals("abc", readFd(send("openDocument", "$root/f.txt").getJSONObject("result").getInt("fd")))
    }

    @Test
    fun pathsOutsideTheGrantedTreeAreRefused() {
        // Same tree id but a different folder name, "<tree id>/Renamed/f.txt", as if the shared
        // folder had been renamed.
        assertTrue(error("findDocument", root.replace("/Docs", "/Renamed/f.txt")).contains("moved or renamed"))
        // "other" matches no granted tree's id.
        assertTrue(error("findDocument", "other/Docs/f.txt").contains("not granted"))
        assertEquals("Invalid name: ..", error("findDocument", "$root/../f.txt"))
    }

    @Test
    fun badRequests() {
        // Text that is not JSON throws instead of answering with an error.
        assertThrows(JSONException::class.java) { app.rustDocumentStorage("not json") }
        assertEquals("Unknown method: move", error("move", root))
    }

    @Test
    fun cursorErrorAndLoadingAreReported() {
        MatrixCursor(arrayOf("document_id")).use { cursor ->
            cursor.extras = Bundle().apply { putBoolean(DocumentsContract.EXTRA_LOADING, true) }
            assertThrows(IllegalStateException::class.java) { SafUtils.checkCursor(cursor, "error", "loading") }
            // Each Bundle replaces the last, so each check sees exactly one flag.
            cursor.extras = Bundle().apply { putString(DocumentsContract.EXTRA_ERROR, "broken") }
            assertThrows(IOException::class.java) { SafUtils.checkCursor(cursor, "error", "loading") }
        }
    }
}
