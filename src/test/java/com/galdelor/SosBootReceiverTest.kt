/*
 * Robolectric tests that drive SosBootReceiver through real broadcasts and direct calls, then read
 * back notification channels, active notifications, started activities and released resources.
 * Helpers build FCM-style intents whose extras are all strings, send them, and drain the main
 * looper so the receiver has run before any assertion. The sos helper pre-fills the three fields
 * an SOS alert needs, and aviso calls the warning path directly with a Bundle. Tests share the
 * application's NotificationManager, so later checks in a test see notifications left by earlier
 * steps.
 */
package com.galdelor

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SosBootReceiverTest {

  private val app = RuntimeEnvironment.getApplication()
  private val nm = app.getSystemService(NotificationManager::class.java)!!

  /**
   * Idling the main looper delivers the queued broadcast; without it the assertions would run
   * before the receiver.
   */
  private fun transmitir(intent: Intent) {
    app.sendBroadcast(intent)
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun fcm(vararg dados: Pair<String, String>) = transmitir(
    Intent("com.google.android.c2dm.intent.RECEIVE").apply { dados.forEach { putExtra(it.first, it.second) } }
  )

  /**
   * Caller pairs come after the defaults and putExtra replaces an existing key, so a caller's
   * "tipo" overrides the default, as the rules test does with " SOS_Emergencia ".
   */
  private fun sos(vararg dados: Pair<String, String>) =
    fcm("tipo" to "sos_emergencia", "tipo_prioridade" to "1", "tipo_sos" to "1", *dados)

  /**
   * Returns null when no active notification has that id, which the stamp test relies on.
   */
  private fun notificacao(id: Int): Notification? = nm.activeNotifications.firstOrNull { it.id == id }?.notification

  private fun ids() = nm.activeNotifications.map { it.id }.toSet()

  private fun texto(id: Int) = notificacao(id)!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

  /**
   * savedIntent is the Intent the PendingIntent was built from, so its component, action and
   * extras can be checked.
   */
  private fun aberto(pi: PendingIntent?): Intent = shadowOf(pi).savedIntent

  /**
   * Builds an android.resource Uri from the package name and a raw resource id; channel sounds are
   * compared against this form.
   */
  private fun som(raw: Int) = Uri.parse("android.resource://com.galdelor/$raw")

  private fun aviso(vararg dados: Pair<String, String>) =
    SosBootReceiver.dispararNotificacaoAviso(app, Bundle().apply { dados.forEach { putString(it.first, it.second) } })

  // ==================== JOBS ====================

  @Test
  fun bootCriaOsDoisCanais() {
    transmitir(Intent(Intent.ACTION_BOOT_COMPLETED))

    val sosCanal = nm.getNotificationChannel("sos_emergencia")
    assertEquals(NotificationManager.IMPORTANCE_MAX, sosCanal.importance)
    assertTrue(sosCanal.canBypassDnd())
    assertEquals(android.graphics.Color.RED, sosCanal.lightColor)
    // Vibration patterns alternate off and on durations, starting with a zero delay.
    assertArrayEquals(longArrayOf(0, 1200, 150, 1200, 150, 800, 300, 800, 300, 1500, 400), sosCanal.vibrationPattern)
    assertEquals(som(R.raw.siren_alarm), sosCanal.sound)

    val avisoCanal = nm.getNotificationChannel("avisos_administrativos_v7")
    assertEquals(NotificationManager.IMPORTANCE_DEFAULT, avisoCanal.importance)
    assertEquals(0xFF0000FF.toInt(), avisoCanal.lightColor)
    assertEquals(som(R.raw.notificacao), avisoCanal.sound)
  }

  @Test
  fun sosDoFcmDisparaAlarmeEAbreAMainActivity() {
    sos("_sos_stamp" to "s1", "id" to "77", "solicitante_nome" to "Ana",
      "solicitante_matricula" to "123", "localizacao_descricao" to "Centro")

    val n = notificacao(77)!!
    assertEquals("sos_emergencia", n.channelId)
    assertEquals("Ana (123) — Centro", texto(77))
    assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
    // The full-screen intent, the content intent and the activity actually started must all open
    // MainActivity with the SOS action and an int sos_id of 77, although the push sent the text
    // "77".
    for (intent in listOf(aberto(n.fullScreenIntent), aberto(n.contentIntent), shadowOf(app).nextStartedActivity)) {
      assertEquals(MainActivity::class.java.name, intent.component!!.className)
      assertEquals("com.galdelor.sos.ABRIR_SOS", intent.action)
      assertEquals(77, intent.getIntExtra("sos_id", 0))
    }
    // Push data chega como texto; só "sos_id" também serve de id.
    sos("_sos_stamp" to "s2", "sos_id" to "79")
    assertEquals(79, aberto(notificacao(79)!!.contentIntent).getIntExtra("sos_id", 0))
  }

  @Test
  fun cancelamentoDoFcmTiraSoOSosDoIdEDepoisTodosOsSos() {
    sos("_sos_stamp" to "a", "id" to "77")
    sos("_sos_stamp" to "b", "id" to "78")
    aviso("aviso_id" to "42")
    val vibrador = app.getSystemService(Vibrator::class.java)!!
    // The vibration and the held wake lock are set up first so the test can see that cancelling
    // stops both.
    vibrador.vibrate(VibrationEffect.createOneShot(60000, 255))
    val wakeLock = app.getSystemService(PowerManager::class.java)!!
      .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sos:teste").apply { acquire() }
    SosFirebaseMessagingService.wakeLock = wakeLock

    fcm("tipo" to "cancelar_sos", "sos_id" to "77")

    // 300042 is warning id 42 plus 300000; cancelling SOS 77 leaves SOS 78 and the warning.
    assertEquals(setOf(78, 300042), ids())
    assertFalse(shadowOf(vibrador).isVibrating)
    assertNotNull(shadowOf(app.getSystemService(AudioManager::class.java)!!).lastAbandonedAudioFocusRequest)
    assertFalse(wakeLock.isHeld)

    // Without sos_id, using the "acao" key with padding and mixed case, every remaining SOS is
    // removed while the warning stays.
    fcm("acao" to " Cancelar_SOS ")
    assertEquals(setOf(300042), ids())
  }

  @Test
  fun avisoAdministrativoAbreAMainActivity() {
    aviso("aviso_id" to "42", "titulo" to "Reunião", "mensagem" to "Às 10h")

    val n = notificacao(300042)!!
    assertEquals("avisos_administrativos_v7", n.channelId)
    assertEquals("Reunião", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    assertEquals("Às 10h", texto(300042))
    val intent = aberto(n.contentIntent)
    assertEquals(MainActivity::class.java.name, intent.component!!.className)
    assertEquals("com.galdelor.ABRIR_AVISO", intent.action)
  }

  @Test
  fun mainActivityAbrePeloLauncherESosEAviso() {
    val launcher = app.packageManager.getLaunchIntentForPackage("com.galdelor")!!
    assertEquals(MainActivity::class.java.name, launcher.component!!.className)
    for (intent in listOf(launcher, Intent(app, MainActivity::class.java).setAction("com.galdelor.sos.ABRIR_SOS"),
      Intent(app, MainActivity::class.java).setAction("com.galdelor.ABRIR_AVISO"))) {
      // use closes the controller; each entry intent must leave the activity not finishing.
      Robolectric.buildActivity(MainActivity::class.java, intent).setup().use { assertFalse(it.get().isFinishing) }
    }
  }

  // ==================== REGRAS ====================

  @Test
  fun sosExigeTipoPrioridadeETipoSos() {
    // Only id 1 should post: the tipo is matched after trimming and ignoring case; 2 fails on
    // tipo_prioridade 2, 3 on tipo_sos 0, 4 on tipo "outro".
    sos("tipo" to " SOS_Emergencia ", "id" to "1")
    fcm("tipo" to "sos_emergencia", "tipo_prioridade" to "2", "tipo_sos" to "1", "id" to "2")
    fcm("tipo" to "sos_emergencia", "tipo_prioridade" to "1", "tipo_sos" to "0", "id" to "3")
    fcm("tipo" to "outro", "tipo_prioridade" to "1", "tipo_sos" to "1", "id" to "4")
    assertEquals(setOf(1), ids())
  }

  @Test
  fun stampJaVistoNaoAlertaDeNovoEStampEmBrancoSempre() {
    sos("_sos_stamp" to "s1", "id" to "5")
    // Clearing notifications lets the repeat send show whether it posts again.
    nm.cancelAll()
    sos("_sos_stamp" to "s1", "id" to "5")
    assertNull(notificacao(5))
    // A seen stamp is kept in the "sos_prefs" preferences under "stamp_nativo_" plus the stamp.
    assertNotNull(app.getSharedPreferences("sos_prefs", 0).getString("stamp_nativo_s1", null))

    // With no _sos_stamp, repeats are never suppressed, so id 6 posts twice.
    sos("id" to "6")
    nm.cancelAll()
    sos("id" to "6")
    assertNotNull(notificacao(6))
  }

  @Test
  fun semIdONumeroVemDoStampETextoTemPadroes() {
    sos("_sos_stamp" to "abc", "solicitante" to "Bia", "matricula" to "9", "local" to "Praça")
    // "abc".hashCode() é 96354.
    assertEquals("Bia (9) — Praça", texto(202501000 + 96354))

    sos("_sos_stamp" to "def", "id" to "8")
    // Missing requester and location fall back to fixed texts.
    assertEquals("Agente da GCM — Localização não informada", texto(8))
  }

  @Test
  fun ehCancelamentoSosPorTipoOuAcao() {
    fun extras(chave: String, valor: String) = Bundle().apply { putString(chave, valor) }
    assertTrue(SosBootReceiver.ehCancelamentoSos(extras("tipo", " CANCELAR_sos")))
    assertTrue(SosBootReceiver.ehCancelamentoSos(extras("acao", "cancelar_sos ")))
    assertFalse(SosBootReceiver.ehCancelamentoSos(extras("tipo", "sos_emergencia")))
    // Null extras count as not a cancellation.
    assertFalse(SosBootReceiver.ehCancelamentoSos(null))
  }

  @Test
  fun avisoSemIdOuNaoNumericoEPadroesDeTexto() {
    // "id", "title" and "body" are accepted in place of "aviso_id", "titulo" and "mensagem"; id 7
    // becomes 300007.
    aviso("id" to "7", "title" to "T", "body" to "B")
    assertEquals("B", texto(300007))
    assertEquals("T", notificacao(300007)!!.extras.getCharSequence(Notification.EXTRA_TITLE).toString())

    // A non-numeric aviso_id gives notification id 300001, with default title and text.
    aviso("aviso_id" to "x")
    val n = notificacao(300001)!!
    assertEquals("Novo aviso", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    assertEquals("Você recebeu um novo aviso administrativo.", texto(300001))
  }

  @Test
  fun canalSosExistenteComImportanciaAltaMantemOSom() {
    // A pre-existing SOS channel at IMPORTANCE_HIGH must keep its old sound after boot, yet still
    // end up able to bypass Do Not Disturb.
    val somAntigo = Uri.parse("content://som/antigo")
    nm.createNotificationChannel(
      NotificationChannel("sos_emergencia", "SOS", NotificationManager.IMPORTANCE_HIGH).apply { setSound(somAntigo, null) }
    )
    transmitir(Intent(Intent.ACTION_BOOT_COMPLETED))
    val canal = nm.getNotificationChannel("sos_emergencia")
    assertEquals(somAntigo, canal.sound)
    assertTrue(canal.canBypassDnd())
  }

  @Test
  fun broadcastSemAcaoOuC2dmSemExtrasNaoMudaNada() {
    // An explicit broadcast with no action must not create the SOS channel.
    transmitir(Intent().setClassName(app, SosBootReceiver::class.java.name))
    assertNull(nm.getNotificationChannel("sos_emergencia"))

    // A c2dm intent without extras must post nothing and start no activity.
    transmitir(Intent("com.google.android.c2dm.intent.RECEIVE"))
    assertTrue(nm.activeNotifications.isEmpty())
    assertNull(shadowOf(app).nextStartedActivity)
  }
}
