package com.galdelor

import android.app.Activity

/** Tela principal do app; abre também pelas notificações de SOS e de aviso. */
class MainActivity : Activity()
