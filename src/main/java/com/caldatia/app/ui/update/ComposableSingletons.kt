package com.caldatia.app.ui.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.caldatia.app.R

/**
 * Shared button-label content, held once in this object so each composition reuses the same lambda
 * instances.
 */
object `ComposableSingletons$AppUpdateCardKt` {

    /** Label of the update button. */
    internal val `lambda$2101613697`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.update_action),
        )
    }

    /** Label of the "later" text button. */
    internal val `lambda$498647118`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.update_later),
            color = Dark,
        )
    }
}
