package com.caldatia.app.ui.dashboard

/**
 * Private to this file, so no other file can use these values.
 */
private enum class BottomType { HOME, MEDICATION, HISTORY }
