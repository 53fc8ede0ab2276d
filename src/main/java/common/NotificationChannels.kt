/*
 * Creates a NotificationChannel from an id, name and importance; callers need API 26 or newer.
 */
package common

import android.app.NotificationChannel
import androidx.annotation.RequiresApi

object NotificationChannels {

    @JvmStatic
    @RequiresApi(26)
    fun create(id: String, name: String, importance: Int): NotificationChannel =
        NotificationChannel(id, name, importance)
}
