/*
 * Runs the app's start and its document requests as one Robolectric test driven by system
 * properties, and holds the helpers that the other tests share. shareFolder puts
 * LocalDocumentsProvider under the external storage authority and takes a persisted grant, which
 * DocumentRequestHandler searches for tree ids. writeFd and readFd play the native side at both
 * ends of a descriptor, and DetachFdShadow makes handing one over possible.
 */
package com.torvidex.flutter_hbb

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ProviderInfo
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.speech.tts.TextToSpeech
import app.documents.SafUtils
import app.documents.TtsNotifier
import documents.LocalDocumentsProvider
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers
import java.io.File

/**
 * The start example: the app in Robolectric, the host here, with the native core and the app's
 * interface played. -Dfolder=DIR shares DIR as a granted tree, -Drequests=FILE sends each line to
 * rustDocumentStorage ({root}: the root path, "{token}": the last createFile's token),
 * -Dspeak=TEXT speaks; then it prints the posted notification.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DetachFdShadow::class])
class StartExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Without -Dfolder, root stays null and "{root}" is replaced with the text "null".
        val root = System.getProperty("folder")?.let { shareFolder(app, File(it)) }
        println("root: $root")
        // The token starts as JSON null, so "{token}" used before any createFile sends a null
        // token.
        var token = "null"
        for (line in System.getProperty("requests")?.let { File(it).readLines() }.orEmpty()) {
            // The quotes are part of the placeholder, so a quoted "{token}" becomes a bare JSON
            // object, not a string.
            val request = line.replace("{root}", root.toString()).replace("\"{token}\"", token)
            val answer = app.rustDocumentStorage(request)
            println("> $request\n< $answer")
            // Answers without an object result (errors, null results, listFolder's array) are only
            // printed.
            val result = JSONObject(answer).optJSONObject("result") ?: continue
            val json = JSONObject(request)
            when (json.getString("method")) {
                "createFile" -> {
                    // The whole result, fd included, becomes the token for later "{token}"
                    // placeholders.
                    token = result.toString()
                    // The line's own "content" key, or "" without one, is written and the
                    // descriptor closed, as the native side would do before finishTransfer.
                    writeFd(result.getInt("fd"), json.optString("content"))
                }
                "openDocument" -> println("read: ${readFd(result.getInt("fd"))}")
            }
        }
        System.getProperty("speak")?.let { text ->
            TtsNotifier.speak(app, text)
            // Null when the text was blank, since no engine is created then.
            ShadowTextToSpeech.getLastTextToSpeechInstance()?.let {
                shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS)
                println("spoken: ${shadowOf(it).lastSpokenText}")
            }
        }
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(4242)
        println(
            "notification: ${notification.extras.getCharSequence(Notification.EXTRA_TITLE)}: " +
                "${notification.extras.getCharSequence(Notification.EXTRA_TEXT)} " +
                "(opens ${shadowOf(notification.contentIntent).savedIntent.component?.className})",
        )
    }
}

/**
 * Plays the system folder picker: shares [folder] through the stand-in provider as a granted
 * tree and returns its root path.
 */
fun shareFolder(app: Application, folder: File): String {
    // LocalDocumentsProvider is registered under the system external storage authority.
    val authority = "com.android.externalstorage.documents"
    Robolectric.buildContentProvider(LocalDocumentsProvider::class.java).create(ProviderInfo().apply { this.authority = authority })
    // The tree's document id is the folder's canonical path, the same form that
    // LocalDocumentsProvider uses for document ids.
    val tree = DocumentsContract.buildTreeDocumentUri(authority, folder.canonicalPath)
    app.contentResolver.takePersistableUriPermission(
        tree,
        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
    )
    // For a folder named Docs this gives "<tree id>/Docs"; requests must repeat the folder name
    // after the id.
    return SafUtils.treeRootId(tree) + "/" + folder.canonicalFile.name
}

/** Plays the native core: writes [text] into a descriptor that it was handed, and closes it. */
fun writeFd(fd: Int, text: String) =
    ParcelFileDescriptor.AutoCloseOutputStream(ParcelFileDescriptor.adoptFd(fd)).use { it.write(text.toByteArray()) }

/**
 * Takes ownership of fd and closes it after reading everything as UTF-8.
 */
fun readFd(fd: Int): String =
    ParcelFileDescriptor.AutoCloseInputStream(ParcelFileDescriptor.adoptFd(fd)).use { it.readBytes().decodeToString() }

/**
 * detachFd fails under Robolectric: this hands the real descriptor over, keeps it referenced and
 * leaves close() to its new owner.
 */
@Implements(ParcelFileDescriptor::class)
class DetachFdShadow : ShadowParcelFileDescriptor() {
    @Implementation
    protected fun detachFd(): Int {
        val fd = getFd()
        detached.add(this)
        // Only the flag is set; the descriptor itself stays open for whoever adopts the number.
        ReflectionHelpers.setField(this, "closed", true)
        return fd
    }

    companion object {
        /**
         * Entries are never removed, so every detached object stays reachable until the process
         * ends.
         */
        private val detached = mutableListOf<DetachFdShadow>()
    }
}
