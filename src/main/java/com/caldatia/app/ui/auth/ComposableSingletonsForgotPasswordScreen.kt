/*
 * Keeps the forgot-password screen's fixed bits of UI as composable lambdas in object vals, so
 * each lambda is created once and reused, while stringResource still resolves its text at
 * composition.
 */
package com.caldatia.app.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.caldatia.app.R

/**
 * Composable singletons for ForgotPasswordScreen.kt.
 */
internal object ComposableSingletonsForgotPasswordScreen {
  internal val emailPlaceholder: @Composable () -> Unit = { Text(text =
      stringResource(id = R.string.login_email_placeholder), color = MutedText, fontSize = 14.sp) }

  internal val emailIcon: @Composable () -> Unit = { SignUpLineIcon(kind = "email") }

  /**
   * The RowScope receiver means this label can only be invoked inside a Row scope, such as a
   * Material3 Button's content slot.
   */
  internal val sendResetLinkLabel: @Composable RowScope.() -> Unit = { Text(text =
      stringResource(id = R.string.forgot_send), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
      }
}
