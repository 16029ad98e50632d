package com.caldatia.app.ui.attention

/**
 * Maps any item, including null, to a null key.
 */
class NullItemKey : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
