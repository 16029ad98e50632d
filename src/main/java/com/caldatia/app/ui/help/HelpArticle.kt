package com.caldatia.app.ui.help

/**
 * One help topic: the title listed in its category and the text shown when it is opened.
 */
data class HelpArticle(val title: String, val body: String)
