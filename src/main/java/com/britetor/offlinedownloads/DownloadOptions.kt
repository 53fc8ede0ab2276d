/*
 * Expo record of download settings from JavaScript; defaults to Wi-Fi only, default notification
 * texts and no URL.
 */
package com.britetor.offlinedownloads

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class DownloadOptions : Record {
  @Field
  val wifiOnly: Boolean = true
  @Field
  val texts: NotificationTexts = NotificationTexts()
  @Field
  var openUrl: String? = null
    private set
}
