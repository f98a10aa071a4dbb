/*
 * Launcher activity whose every creation asks TtsNotifier to post the ongoing notification that
 * leads back to it.
 */
package com.torvidex.flutter_hbb

import android.app.Activity
import android.os.Bundle
import app.documents.TtsNotifier

/**
 * The launcher screen and the helper notification's target. It shows that notification.
 */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TtsNotifier.showActiveNotification(this)
    }
}
