package com.caldatia.app.domain.profile

/**
 * Builds a short diagnostic log line for the profile-photo flow.
 *
 * The line contains only the stage and the type name; no Uri, path,
 * credential, or stack.
 */
object ProfilePhotoDiagnostics {

    /**
     * Both arguments appear verbatim, so only pass non-identifying labels.
     */
    fun line(stage: String, typeName: String): String = "stage=$stage type=$typeName"
}
