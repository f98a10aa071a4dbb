package com.torvidex.flutter_hbb

import android.app.Application
import android.util.Log
import app.documents.DocumentRequestHandler
import ffi.FFI
import org.json.JSONException

/**
 * Creates the single native SAF broker exposed to Rust.
 */
class MainApplication : Application() {
    /**
     * Built on the first request, not with the application object. Kotlin's default lazy is
     * synchronized, so concurrent first calls share one handler.
     */
    private val storage = lazy { createStorage(this) }

    companion object {
        /**
         * Creates the single Rust-facing document bridge for the application.
         */
        fun createStorage(application: MainApplication): DocumentRequestHandler =
            DocumentRequestHandler(application)
    }

    /**
     * Handles a document storage request and returns the response.
     */
    @Throws(JSONException::class)
    fun rustDocumentStorage(request: String): String = storage.value.handle(request)
    
    override fun onCreate() {
        super.onCreate()
        Log.d("MainApplication", "App start")
        FFI.onAppStart(applicationContext)
    }
}
