/*
 * Robolectric checks of app start, the ongoing notification (id 4242) and speech through
 * TtsNotifier. The shared application instance is built before each test, so FFI already holds it
 * when a test begins.
 */
package com.torvidex.flutter_hbb

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import android.speech.tts.TextToSpeech
import app.documents.TtsNotifier
import ffi.FFI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication() as MainApplication
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Test
    fun startHandsTheContextToTheCoreAndShowsTheNotification() {
        // The application handed itself to the core while Robolectric created it, before any test
        // code ran.
        assertSame(app, FFI.context)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNotNull(notifications.getNotification(4242))
    }

    @Test
    fun notifyPostsTheOngoingNotificationOnlyWithPermission() {
        TtsNotifier.showActiveNotification(app)
        // Without POST_NOTIFICATIONS the call posts nothing and does not fail.
        assertTrue(notifications.allNotifications.isEmpty())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        TtsNotifier.showActiveNotification(app)
        val notification = notifications.getNotification(4242)
        assertEquals("frh_active", notification.channelId)
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)
    }

    @Test
    fun speakSaysTheLatestTextInFrenchOnceReady() {
        TtsNotifier.speak(app, " ")
        // Blank text never creates an engine.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())
        TtsNotifier.speak(app, "un")
        TtsNotifier.speak(app, "deux")
        val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()
        val tts = shadowOf(engine)
        // The shadow engine does not initialise by itself, so the test fires onInit.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(Locale.FRANCE, tts.currentLanguage)
        // The speech rate is read by reflection from the engine's private parameter bundle.
        assertEquals(90, ReflectionHelpers.getField<Bundle>(engine, "mParams").getInt(TextToSpeech.Engine.KEY_PARAM_RATE))
        // Texts queued before initialisation are not all spoken: only the latest, "deux", is.
        assertEquals(listOf("deux"), tts.spokenTextList)
        TtsNotifier.speak(app, "trois")
        // Once the engine is ready, it speaks each new text straight away, after the earlier one.
        assertEquals(listOf("deux", "trois"), tts.spokenTextList)
    }
}
