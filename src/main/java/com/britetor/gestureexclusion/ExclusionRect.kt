package com.britetor.gestureexclusion

import Aa.a_2
import Aa.e_2

/**
 * Outside this class all four values are read-only; each starts at 0.0.
 */
class ExclusionRect : e_2 {
  @a_2
  var x: Double = 0.0
    private set
  @a_2
  var y: Double = 0.0
    private set
  @a_2
  var width: Double = 0.0
    private set
  @a_2
  var height: Double = 0.0
    private set
}
