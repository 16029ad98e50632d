/*
 * Keeps two string literals, MYSELF and SOMEONE_ELSE, in one place so callers share them.
 */
package com.caldatia.app.domain.session

object ProfileSubject {
    const val MYSELF = "myself"
    const val SOMEONE_ELSE = "someone_else"
}
