package com.britetor.offlinedownloads

import Aa.a_2
import Aa.e_2

/**
 * wifiOnly defaults to true; openUrl starts null and is settable only here.
 */
class DownloadOptions : e_2 {
  @a_2
  val wifiOnly: Boolean = true
  @a_2
  val texts: NotificationTexts = NotificationTexts()
  @a_2
  var openUrl: String? = null
    private set
}
