package com.caldatia.app.ui.notification

/**
 * Private to this file, so no other file can use it.
 */
private enum class BenefitIcon { BELL, MIC, INFO }
