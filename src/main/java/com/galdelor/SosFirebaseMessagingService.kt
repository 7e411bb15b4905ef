package com.galdelor

import android.os.PowerManager

/** Guarda o wake lock do SOS, liberado quando o SOS é cancelado. */
object SosFirebaseMessagingService {
  var wakeLock: PowerManager.WakeLock? = null

  fun liberarWakelock() {
    wakeLock?.let { if (it.isHeld) it.release() }
    wakeLock = null
  }
}
