/*
 * Carries one rectangle's position and size as an Expo record filled from JavaScript; each value
 * defaults to 0.0.
 */
package com.britetor.gestureexclusion

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class ExclusionRect : Record {
  @Field
  var x: Double = 0.0
    private set
  @Field
  var y: Double = 0.0
    private set
  @Field
  var width: Double = 0.0
    private set
  @Field
  var height: Double = 0.0
    private set
}
