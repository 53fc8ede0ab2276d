package com.britetor.offlinedownloads

import Aa.a_2
import Aa.e_2

class NotificationTexts : e_2 {
  @a_2
  val channelName: String = "Downloads"
  @a_2
  val downloading: String = ""
  @a_2
  val done: String = ""
  @a_2
  val failed: String = ""
  @a_2
  val noSpace: String = ""
  /**
   * Arguments are positional, so their order must match the OfflineMediaStore.Texts parameters.
   */
  fun toTexts(): OfflineMediaStore.Texts =
    OfflineMediaStore.Texts(channelName, downloading, done, failed, noSpace)
}
