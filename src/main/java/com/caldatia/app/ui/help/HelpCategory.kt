/*
 * Pairs a category title with its ordered list of help articles.
 */
package com.caldatia.app.ui.help

data class HelpCategory(val title: String, val articles: List<HelpArticle>)
