package com.galdelor

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log

/**
 * BroadcastReceiver de segurança do SOS.
 *
 * A cada broadcast recebido garante os canais "sos_emergencia" (sirene e
 * importância máxima) e "avisos_administrativos_v7". Para mensagens do FCM
 * (c2dm RECEIVE) trata o cancelamento de SOS e dispara a notificação nativa
 * do SOS.
 */
class SosBootReceiver : BroadcastReceiver() {

  companion object {
    private const val TAG = "SosBootReceiver"
    const val SOS_CHANNEL_ID = "sos_emergencia"
    // Base dos IDs de notificação nativa do SOS
    const val NOTIF_SOS_ID_BASE = 202501000
    const val EXTRA_SOS_ID = "sos_id"

    const val CANAL_SOS = "sos_emergencia"
    const val AVISO_CHANNEL_ID = "avisos_administrativos_v7"

    /**
     * Recria o canal de SOS com som da sirene e importância máxima.
     *
     * IMPORTANTE: no Android, atualizar o SOM de um canal que já existe NÃO
     * tem efeito — o sistema mantém o som original. A sirene, portanto,
     * precisa ser definida no momento em que o canal é CRIADO (a 1ª vez).
     */
    fun criarCanalSos(context: Context) {
      // Notification channels exist only on Android O and later. Earlier versions need no setup.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
      val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

      // Se o canal já existe com importância alta, só reforça flags e sai.
      // NÃO altera o som (já foi definido na criação).
      val existente = nm.getNotificationChannel(SOS_CHANNEL_ID)
      // An existing channel below HIGH skips this branch and is rebuilt below under the same id.
      if (existente != null && existente.importance >= NotificationManager.IMPORTANCE_HIGH) {
        existente.setBypassDnd(true)
        existente.enableLights(true)
        existente.lightColor = Color.RED
        existente.enableVibration(true)
        nm.createNotificationChannel(existente)
        return
      }

      // Resolve a sirene (res/raw/siren_alarm.*). Sem ela, usa o som padrão de alarme.
      val resId = context.resources.getIdentifier(
        "siren_alarm", "raw", context.packageName
      )
      val soundUri: android.net.Uri = if (resId != 0) {
        android.net.Uri.parse(
          android.content.ContentResolver.SCHEME_ANDROID_RESOURCE +
            "://" + context.packageName + "/" + resId
        )
      } else {
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
      }

      val audioAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()

      val channel = NotificationChannel(
        SOS_CHANNEL_ID,
        "SOS Emergência",
        NotificationManager.IMPORTANCE_MAX
      ).apply {
        description = "Alertas sonoros e vibração para SOS. Não silenciar."
        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        setBypassDnd(true)
        enableLights(true)
        lightColor = Color.RED
        enableVibration(true)
        // Delay-then-on/off pairs in milliseconds: five pulses of 1200, 1200, 800, 800 and 1500
        // with short gaps, 6800 ms in total.
        vibrationPattern = longArrayOf(0, 1200, 150, 1200, 150, 800, 300, 800, 300, 1500, 400)
        // Sirene como som do canal (válido apenas ao CRIAR).
        setSound(soundUri, audioAttributes)
      }

      try {
        nm.createNotificationChannel(channel)
        Log.i(TAG, "Canal SOS recriado com sucesso")
      } catch (e: Throwable) {
        Log.e(TAG, "createNotificationChannel falhou", e)
        // Fallback: som padrão de alarme se o da pasta raw não for aplicável
        try {
          channel.setSound(
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
            audioAttributes
          )
          nm.createNotificationChannel(channel)
        } catch (_: Throwable) {}
      }
    }

    /**
     * Garante que o canal de avisos administrativos existe
     * (id "avisos_administrativos_v7").
     */
    @JvmStatic
    fun criarCanalAviso(context: Context) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
      val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
      val audioAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
      // Som de aviso: res/raw/notificacao.* (fallback: som padrão de notificação)
      val resId = context.resources.getIdentifier("notificacao", "raw", context.packageName)
      val soundUri: android.net.Uri = if (resId != 0) {
        android.net.Uri.parse(
          android.content.ContentResolver.SCHEME_ANDROID_RESOURCE +
            "://" + context.packageName + "/" + resId
        )
      } else {
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
      }
      // Looked up after the sound is resolved because both branches below apply it.
      val existente = nm.getNotificationChannel(AVISO_CHANNEL_ID)
      // Se já existe com importância >= DEFAULT, não recria: só reforça a
      // vibração e reaplica o som (o sistema pode ignorar a troca de som).
      if (existente != null && existente.importance >= NotificationManager.IMPORTANCE_DEFAULT) {
        existente.enableVibration(true)
        existente.setSound(soundUri, audioAttributes)
        nm.createNotificationChannel(existente)
        return
      }
      val channel = NotificationChannel(
        AVISO_CHANNEL_ID, "Avisos administrativos", NotificationManager.IMPORTANCE_DEFAULT
      ).apply {
        description = "Avisos administrativos do app"
        enableLights(true)
        // This opaque blue ARGB literal exceeds Int.MAX_VALUE, so Kotlin types it as Long and it
        // needs toInt().
        lightColor = 0xFF0000FF.toInt()
        enableVibration(true)
        setSound(soundUri, audioAttributes)   // válido ao CRIAR
      }
      try {
        nm.createNotificationChannel(channel)
        Log.i(TAG, "Canal aviso administrativo criado com sucesso")
      } catch (e: Throwable) {
        Log.e(TAG, "createNotificationChannel aviso falhou", e)
      }
    }

    /**
     * PendingIntent para ABRIR O APP na tela de SOS ao tocar na notificação
     * nativa do SOS (e também no full-screen intent). Reutiliza a MainActivity.
     */
    private fun pendenteAbrirSos(context: Context, idSos: Int, extras: Bundle?): PendingIntent? {
      return try {
        val intent = Intent(context, MainActivity::class.java).apply {
          action = "com.galdelor.sos.ABRIR_SOS"
          flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or
            Intent.FLAG_ACTIVITY_CLEAR_TOP or
            Intent.FLAG_ACTIVITY_NEW_TASK or
            // NO_USER_ACTION keeps this launch from being treated as a user leave, so
            // onUserLeaveHint is not triggered.
            Intent.FLAG_ACTIVITY_NO_USER_ACTION or
            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
          if (extras != null) putExtras(extras)
          // Put after putExtras so this value wins over any "sos_id" already in the payload.
          putExtra(EXTRA_SOS_ID, idSos)
        }
        // With no SOS id the request code is 202501001. Because of FLAG_UPDATE_CURRENT, a later
        // SOS with the same code and action overwrites the extras of the earlier PendingIntent.
        // FLAG_IMMUTABLE sets the mutability that newer Android versions require.
        val reqCode = if (idSos != 0) idSos else NOTIF_SOS_ID_BASE + 1
        PendingIntent.getActivity(
          context, reqCode, intent,
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
      } catch (_: Throwable) {
        null
      }
    }

    // ==================== AVISOS — NOTIFICAÇÃO NATIVA ====================
    //
    // Notificação simples no canal "avisos_administrativos_v7": sem
    // full-screen intent e dispensável pelo usuário (setAutoCancel(true)).

    private fun pendenteAbrirAviso(context: Context, avisoId: Int, extras: Bundle?): PendingIntent? {
      return try {
        val intent = Intent(context, MainActivity::class.java).apply {
          action = "com.galdelor.ABRIR_AVISO"
          flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or
            Intent.FLAG_ACTIVITY_CLEAR_TOP or
            Intent.FLAG_ACTIVITY_NEW_TASK
          if (extras != null) putExtras(extras)
        }
        // The offset of 300000 keeps aviso request codes apart from SOS codes. The action string
        // also differs, which separates the two PendingIntents.
        val reqCode = 300000 + avisoId  // separa o RequestCode do SOS
        PendingIntent.getActivity(
          context, reqCode, intent,
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
      } catch (_: Throwable) { null }
    }

    /**
     * Dispara a notificação NATIVA do AVISO administrativo
     * (prioridade alta, categoria mensagem, toque abre o app).
     */
    @JvmStatic
    fun dispararNotificacaoAviso(context: Context, payloadExtras: Bundle?) {
      try {
        garantirCanal(context)
        // "aviso_id" is tried before "id". Non-numeric text counts as missing and yields 0.
        val avisoId = payloadExtras?.getString("aviso_id")?.toIntOrNull()
          ?: payloadExtras?.getString("id")?.toIntOrNull()
          ?: 0
        val titulo = payloadExtras?.getString("titulo")
          ?: payloadExtras?.getString("title")
          ?: "Novo aviso"
        val mensagem = payloadExtras?.getString("mensagem")
          ?: payloadExtras?.getString("body")
          ?: "Você recebeu um novo aviso administrativo."

        // PendingIntent que abre o app ao tocar na notificação
        val piContent = pendenteAbrirAviso(context, avisoId, payloadExtras)

        // VISIBILITY_PUBLIC: conteúdo visível também na tela de bloqueio.
        val builder = androidx.core.app.NotificationCompat.Builder(context, AVISO_CHANNEL_ID)
          .setSmallIcon(android.R.drawable.ic_dialog_info)
          .setContentTitle(titulo)
          .setContentText(mensagem)
          .setStyle(androidx.core.app.NotificationCompat.BigTextStyle().bigText(mensagem))
          .setPriority(androidx.core.app.NotificationCompat.PRIORITY_HIGH)
          .setCategory(androidx.core.app.NotificationCompat.CATEGORY_MESSAGE)
          .setVisibility(androidx.core.app.NotificationCompat.VISIBILITY_PUBLIC)
          .setAutoCancel(true)                    // pode ser fechado pelo usuário
          .setContentIntent(piContent)
          .setWhen(System.currentTimeMillis())
          .setShowWhen(true)

        val nm = androidx.core.app.NotificationManagerCompat.from(context)
        // A missing or non-numeric aviso id (0) becomes 300001. Example: aviso 42 becomes 300042.
        val notifId = avisoId.coerceAtLeast(1) + 300000
        nm.notify(notifId, builder.build())
        Log.d(TAG, "Notificação administrativa nativa disparada id=$avisoId")
      } catch (e: Throwable) {
        Log.e(TAG, "dispararNotificacaoAviso falhou", e)
      }
    }

    /**
     * Dispara a notificação NATIVA do SOS (alarme).
     * Usa o canal sos_emergencia (importância máxima + bypass DnD, categoria ALARM),
     * ongoing (não dispensável) e full-screen intent (abre a tela de SOS mesmo com
     * o celular bloqueado). Sem id de SOS, o id da notificação deriva de "_sos_stamp".
     */
    fun dispararNotificacaoNativa(context: Context, payloadExtras: Bundle?) {
      // Declared outside the try so the direct-launch block after it can pass the same id.
      var sosId = 0
      try {
        garantirCanal(context)

        sosId = payloadExtras?.getString("id")?.toIntOrNull()
          ?: payloadExtras?.getString(EXTRA_SOS_ID)?.toIntOrNull()
          ?: payloadExtras?.getInt(EXTRA_SOS_ID, 0) ?: 0
        val solicitante = payloadExtras?.getString("solicitante_nome")
          ?: payloadExtras?.getString("solicitante") ?: "Agente da GCM"
        val matricula = payloadExtras?.getString("solicitante_matricula")
          ?: payloadExtras?.getString("matricula") ?: ""
        val local = payloadExtras?.getString("localizacao_descricao")
          ?: payloadExtras?.getString("local") ?: "Localização não informada"
        val stamp = payloadExtras?.getString("_sos_stamp")
          ?: System.currentTimeMillis().toString()

        // Example: "Agente da GCM (123) — Centro". A blank matricula drops the parentheses.
        val linha1 = "$solicitante${if (matricula.isBlank()) "" else " ($matricula)"} — $local"

        // Um só PendingIntent para o full-screen (abre por cima da tela) e o toque (abre o app)
        val piFullScreen = pendenteAbrirSos(context, sosId, payloadExtras)

        // Som padrão de alarme do sistema, tocado no stream de alarme.
        val sirenUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)

        // VISIBILITY_PUBLIC: a notificação aparece por completo na tela de bloqueio.
        val builder = androidx.core.app.NotificationCompat.Builder(context, SOS_CHANNEL_ID)
          .setSmallIcon(android.R.drawable.ic_menu_call)
          .setContentTitle("🚨 SOS EMERGÊNCIA")
          .setContentText(linha1)
          .setStyle(androidx.core.app.NotificationCompat.BigTextStyle()
            .bigText(linha1)
            .setBigContentTitle("🚨 SOS EMERGÊNCIA"))
          .setPriority(androidx.core.app.NotificationCompat.PRIORITY_MAX)
          .setCategory(androidx.core.app.NotificationCompat.CATEGORY_ALARM)
          .setVisibility(androidx.core.app.NotificationCompat.VISIBILITY_PUBLIC)
          .setOngoing(true)                       // usuário não dispensa
          .setAutoCancel(false)
          // Vibração e luz padrão do sistema; o som vem do setSound abaixo.
          .setDefaults(
            androidx.core.app.NotificationCompat.DEFAULT_VIBRATE or
            androidx.core.app.NotificationCompat.DEFAULT_LIGHTS
          )
          .setSound(sirenUri, AudioManager.STREAM_ALARM)
          .setFullScreenIntent(piFullScreen, true) // abre a tela de SOS
          .setContentIntent(piFullScreen)
          .setWhen(System.currentTimeMillis())
          .setShowWhen(true)

        val nm = androidx.core.app.NotificationManagerCompat.from(context)
        // Fallback id when there is no SOS id. The mask keeps the stamp hash in 0..1073741823, so
        // the sum stays between 202501000 and 1276242823 and never overflows Int. Example: hash -5
        // becomes 1073741819, which gives id 1276242819. The same stamp always maps to the same
        // id, so re-notifying it replaces the notification instead of stacking a new one.
        val notifId = if (sosId != 0) sosId else (NOTIF_SOS_ID_BASE + (stamp.hashCode() and 0x3FFFFFFF))
        nm.notify(notifId, builder.build())
        Log.d(TAG, "Notificação nativa disparada id=$notifId idSos=$sosId")
      } catch (e: Throwable) {
        Log.e(TAG, "dispararNotificacaoNativa falhou", e)
        // If posting the notification failed, the direct activity launch is skipped too.
        return
      }

      // Tenta também abrir a MainActivity diretamente; se o sistema bloquear,
      // resta o full-screen intent da notificação.
      try {
        val intent = Intent(context, MainActivity::class.java).apply {
          action = "com.galdelor.sos.ABRIR_SOS"
          flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or
            Intent.FLAG_ACTIVITY_CLEAR_TOP or
            Intent.FLAG_ACTIVITY_NEW_TASK or
            Intent.FLAG_ACTIVITY_NO_USER_ACTION or
            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
          // The payload extras are copied first, then EXTRA_SOS_ID is set, so the parsed id
          // overrides the payload's own "sos_id".
          if (payloadExtras != null) putExtras(payloadExtras)
          putExtra(EXTRA_SOS_ID, sosId)
        }
        context.startActivity(intent)
      } catch (_: Throwable) {
      }
    }

    /**
     * Cancela as notificações de SOS e silencia o alarme (vibração, foco de
     * áudio e wake lock). Chamado pelo cancelamento vindo do FCM
     * (data tipo="cancelar_sos"), inclusive com o app fechado.
     */
    @JvmStatic
    fun cancelarTodosSos(context: Context, idSos: Int? = null) {
      try {
        // The application context is preferred so the system services come from a context not tied
        // to this receiver.
        val ctx = context.applicationContext ?: context
        try {
          val compat = androidx.core.app.NotificationManagerCompat.from(ctx)
          try {
            for (notif in compat.getActiveNotifications()) {
              try {
                val tag = notif.tag
                val id = notif.id
                val channelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                  notif.notification?.channelId else null
                // A blank or missing channel id also counts as SOS, so before Android O every
                // active notification matches.
                val ehSos = channelId.isNullOrBlank() || channelId == SOS_CHANNEL_ID
                // A null, zero or negative idSos matches every id.
                val idBate = idSos == null || idSos <= 0 || id == idSos
                if (ehSos && idBate) {
                  compat.cancel(tag, id)
                }
              } catch (_: Throwable) { }
            }
          } catch (_: Throwable) { }
        } catch (_: Throwable) { }

        // Também limpa pelo NotificationManager da plataforma
        try {
          val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
          nm?.let { mgr ->
            try {
              val ativos = mgr.getActiveNotifications()
              if (ativos != null) {
                for (notif in ativos) {
                  try {
                    val tag = notif.tag
                    val id = notif.id
                    val channelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                      notif.notification?.channelId else null
                    val ehSos = channelId.isNullOrBlank() || channelId == SOS_CHANNEL_ID
                    val idBate = idSos == null || idSos <= 0 || id == idSos
                    if (ehSos && idBate) {
                      mgr.cancel(tag, id)
                    }
                  } catch (_: Throwable) { }
                }
              }
            } catch (_: Throwable) { }
          }
        } catch (_: Throwable) { }

        // Cancela VIBRAÇÃO residual (parando a vibração contínua do SOS)
        try {
          // VibratorManager exists only from Android 12. The plain Vibrator is cancelled on every
          // version.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.let { vm ->
              try { vm.cancel() } catch (_: Throwable) {}
            }
          }
          (ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)?.let { v ->
            v.cancel()
          }
        } catch (_: Throwable) { }

        // Libera o AUDIO FOCUS (AudioFocusRequest no Android 8+ e, em seguida,
        // abandonAudioFocus(null) em qualquer versão)
        try {
          (ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.let { am ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              try {
                val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).build()
                am.abandonAudioFocusRequest(req)
              } catch (_: Throwable) { }
            }
            @Suppress("DEPRECATION")
            am.abandonAudioFocus(null)
          }
        } catch (_: Throwable) { }

        // Libera wake lock residual se ainda estiver preso (fail-safe)
        try { SosFirebaseMessagingService.liberarWakelock() } catch (_: Throwable) { }

        Log.d(TAG, "cancelarTodosSos NATIVO executado (idSos=${idSos ?: "todos"})")
      } catch (e: Throwable) {
        Log.e(TAG, "cancelarTodosSos falhou", e)
      }
    }

    /**
     * Detecta se o payload do FCM é uma ordem de CANCELAMENTO de SOS
     * (data tipo="cancelar_sos" ou acao="cancelar_sos").
     */
    @JvmStatic
    fun ehCancelamentoSos(extras: Bundle?): Boolean {
      if (extras == null) return false
      return try {
        // Trimmed and lowercased, so " Cancelar_SOS " matches. Any exception reads as "not a
        // cancellation".
        val tipo = (extras.getString("tipo") ?: "").trim().lowercase()
        val acao = (extras.getString("acao") ?: "").trim().lowercase()
        tipo == "cancelar_sos" || acao == "cancelar_sos"
      } catch (_: Throwable) {
        false
      }
    }

    /**
     * Garante que os canais de SOS e de avisos estejam criados.
     */
    @JvmStatic
    fun garantirCanal(context: Context) {
      try {
        criarCanalSos(context)
        criarCanalAviso(context)
      } catch (e: Throwable) {
        Log.e(TAG, "garantirCanal falhou", e)
      }
    }
  }

  override fun onReceive(context: Context, intent: Intent) {
    // Broadcasts without an action are dropped before any channel work.
    val action = intent.action ?: return
    Log.d(TAG, "onReceive: action=$action")

    // Recria os canais a cada broadcast recebido
    try {
      // Called with both the application context and the receiver context. The second call finds
      // the channels already present and only runs the "existing" branch.
      garantirCanal(context.applicationContext)
    } catch (_: Throwable) {}
    try {
      garantirCanal(context)
    } catch (e: Throwable) {
      Log.e(TAG, "Falha ao criar canal SOS", e)
    }

    when (action) {
      // ── PAYLOAD DO FCM (GCM) ──
      "com.google.android.c2dm.intent.RECEIVE" -> {
        // A c2dm broadcast without extras is ignored.
        val rawExtras = intent.extras ?: return
        val tipoNorm = (rawExtras.getString("tipo", "")).trim().lowercase()
        // A missing key yields the default "0". Unparsable text also becomes 0.
        val prioridade = rawExtras.getString("tipo_prioridade", "0").toIntOrNull() ?: 0
        val tipoSos = rawExtras.getString("tipo_sos", "0").toIntOrNull() ?: 0
        val stamp = rawExtras.getString("_sos_stamp") ?: ""
        try {
          val sharedPref = context.getSharedPreferences("sos_prefs", Context.MODE_PRIVATE)
          // A blank stamp never counts as seen, so payloads without "_sos_stamp" fire every time.
          val jaVisto = stamp.isNotBlank() && sharedPref.getString("stamp_nativo_$stamp", null) != null

          // CANCELAMENTO de SOS: cancela no nativo pelo id recebido no payload.
          if (ehCancelamentoSos(rawExtras)) {
            val sosIdCancel = rawExtras.getString(EXTRA_SOS_ID)
              ?: rawExtras.getString("id")
              ?: ""
            // An empty or non-numeric id becomes null, which cancels all SOS notifications.
            cancelarTodosSos(context, sosIdCancel.trim().toIntOrNull())
            return
          }

          // Só age se for SOS ativo cujo stamp ainda não foi tratado aqui
          if (tipoNorm == "sos_emergencia" && prioridade == 1 && tipoSos == 1 && !jaVisto) {
            // The stamp is recorded before the alert fires, so a redelivered broadcast with the
            // same stamp is skipped. apply() writes asynchronously.
            try { sharedPref.edit().putString("stamp_nativo_$stamp", System.currentTimeMillis().toString()).apply() } catch (_: Throwable) {}

            dispararNotificacaoNativa(context, rawExtras)
          }
        } catch (e: Throwable) {
          Log.e(TAG, "onReceive C2DM falhou", e)
        }
      }
    }
  }
}
