package com.prilelor.samachar.ui.theme

/** The live screen's name for [BongoOrange]. */
val bongoOrange = BongoOrange
