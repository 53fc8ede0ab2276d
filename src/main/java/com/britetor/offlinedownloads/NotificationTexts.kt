/*
 * Expo record of notification strings from JavaScript; each is empty by default except the channel
 * name.
 */
package com.britetor.offlinedownloads

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class NotificationTexts : Record {
  @Field
  val channelName: String = "Downloads"
  @Field
  val downloading: String = ""
  @Field
  val done: String = ""
  @Field
  val failed: String = ""
  @Field
  val noSpace: String = ""
  /**
   * Passes the fields by position, so their order must match the Texts constructor.
   */
  fun toTexts(): OfflineMediaStore.Texts =
    OfflineMediaStore.Texts(channelName, downloading, done, failed, noSpace)
}
