/*
 * Holds one process-wide TextToSpeech engine, created lazily on the first speak call and set to
 * French at a slightly slower rate once its asynchronous initialization succeeds. Text requested
 * before the engine is ready waits in pendingText and is spoken from the init callback; only the
 * latest such text survives. A second function posts a persistent low-priority notification whose
 * tap opens MainActivity.
 */
package app.documents

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.speech.tts.TextToSpeech
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.torvidex.flutter_hbb.MainActivity
import java.util.Locale

/**
 * Speaks text in French and shows the ongoing helper notification.
 */
object TtsNotifier {
    /**
     * ready is set only inside the init callback, and speak checks it together with tts before
     * speaking directly.
     */
    private var ready = false
    private var pendingText: String? = null
    private var tts: TextToSpeech? = null

    fun speak(context: Context, text: String) {
        if (text.isBlank()) return
        if (tts != null && ready) {
            // QUEUE_FLUSH drops whatever is still being spoken, so each call replaces the previous
            // utterance.
            tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "frh")
        } else {
            pendingText = text
            if (tts == null) {
                // The application context is used so this singleton does not hold the caller's
                // Activity.
                tts = TextToSpeech(context.applicationContext) { status ->
                    if (status == TextToSpeech.SUCCESS) {
                        tts?.language = Locale.FRANCE
                        tts?.setSpeechRate(0.9f)
                        ready = true
                        pendingText?.let { tts?.speak(it, TextToSpeech.QUEUE_FLUSH, null, "frh") }
                        pendingText = null
                    }
                }
            }
        }
    }

    fun showActiveNotification(context: Context) {
        // On Android 13 and later without notification permission, the method returns silently
        // instead of posting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context, android.Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel("frh_active", "Appelle Lucien", NotificationManager.IMPORTANCE_LOW).apply {
                setShowBadge(false)
            }
            // Creating a channel that already exists with the same id does nothing, so this runs
            // safely on every call.
            nm.createNotificationChannel(ch)
        }
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pi = PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val n = NotificationCompat.Builder(context, "frh_active")
            .setSmallIcon(IconResources.notificationIcon)
            .setContentTitle("Appelle Lucien est actif")
            .setContentText("Touche ici pour appeler Lucien si tu as besoin d'aide.")
            .setOngoing(true)
            .setContentIntent(pi)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        // The fixed id makes repeated calls update one notification instead of stacking new ones.
        nm.notify(4242, n)
    }
}
