/*
 * Exposes the notification icon's drawable id to code in the app.documents package.
 */
package app.documents

import com.torvidex.flutter_hbb.R

/**
 * Drawable ids of the app's icons.
 */
object IconResources {
    val notificationIcon = R.drawable.ic_notification
}
