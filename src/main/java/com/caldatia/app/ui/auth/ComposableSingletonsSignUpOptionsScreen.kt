/*
 * Collects the sign-up options screen's reusable content as composable lambdas held in object
 * vals, built once and shared across recompositions. The field names match those used for the
 * login screen, but the placeholders and button label here read sign_up_* string resources instead
 * of login_* ones. The same Google logo and SignUpLineIcon kinds are reused. The last val composes
 * the whole screen.
 */
package com.caldatia.app.ui.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldatia.app.R

/**
 * Composable singletons for SignUpOptionsScreen.kt.
 */
internal object ComposableSingletonsSignUpOptionsScreen {
  internal val googleLogo: @Composable () -> Unit = { Image(painter = painterResource(id =
      R.drawable.ic_google_logo), contentDescription = null, modifier = Modifier.size(size = 21.dp))
      }

  /**
   * The placeholders draw from sign_up_email_placeholder and sign_up_password_placeholder, so
   * their wording can differ from the login fields without code changes.
   */
  internal val emailPlaceholder: @Composable () -> Unit = { Text(text =
      stringResource(id = R.string.sign_up_email_placeholder), color = MutedText, fontSize = 14.sp)
      }

  internal val emailIcon: @Composable () -> Unit = { SignUpLineIcon(kind = "email") }

  internal val passwordPlaceholder: @Composable () -> Unit = { Text(text =
      stringResource(id = R.string.sign_up_password_placeholder), color = MutedText, fontSize =
      14.sp) }

  internal val passwordIcon: @Composable () -> Unit = { SignUpLineIcon(kind = "lock") }

  /**
   * The layout matches the login button label: bold text, a 10.dp spacer, then a larger literal
   * arrow, all inside the caller's RowScope.
   */
  internal val createAccountButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.sign_up_create_account), fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold)
    Spacer(modifier = Modifier.width(10.dp))
    Text(text = "→", fontSize = 19.sp)
  }

  /**
   * Renders SignUpOptionsScreen with empty onBack and onContinueWithGoogle lambdas, so taps there
   * do nothing.
   */
  internal val screenPreview: @Composable () -> Unit = { SignUpOptionsScreen(onBack = {}, onContinueWithGoogle = {}) }
}
