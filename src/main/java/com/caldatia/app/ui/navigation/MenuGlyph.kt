package com.caldatia.app.ui.navigation

/** Glyphs for the menu entries. */
internal enum class MenuGlyph {
    /**
     * Declaration order sets each entry's ordinal, so reordering changes it.
     */
    Profile,
    Family,
    Settings,
    Help,
    Terms,
    Logout,
}
