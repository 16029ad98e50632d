/*
 * Holds the login screen's static content as composable lambdas stored in object vals. Each lambda
 * is created once when the object is first used and then reused, not rebuilt on every
 * recomposition. The text pieces call stringResource inside the lambda, so the current
 * configuration's strings are read each time they compose. The icon pieces pass a kind key to
 * SignUpLineIcon.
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
 * Composable singletons for LoginScreen.kt.
 */
internal object ComposableSingletonsLoginScreen {
  /**
   * contentDescription is null, so accessibility services treat the logo as decorative and skip
   * it.
   */
  internal val googleLogo: @Composable () -> Unit = { Image(painter = painterResource(id =
      R.drawable.ic_google_logo), contentDescription = null, modifier = Modifier.size(size = 21.dp))
      }

  internal val emailPlaceholder: @Composable () -> Unit = { Text(text =
      stringResource(id = R.string.login_email_placeholder), color = MutedText, fontSize = 14.sp) }

  internal val emailIcon: @Composable () -> Unit = { SignUpLineIcon(kind = "email") }

  internal val passwordPlaceholder: @Composable () -> Unit = { Text(text =
      stringResource(id = R.string.login_password_placeholder), color = MutedText, fontSize = 14.sp)
      }

  internal val passwordIcon: @Composable () -> Unit = { SignUpLineIcon(kind = "lock") }

  /**
   * Composes in a Row, so the label sits before the arrow with a fixed 10.dp gap. The arrow is a
   * literal string rather than a resource, so it is not translated.
   */
  internal val logInButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.login_button), fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold)
    Spacer(modifier = Modifier.width(10.dp))
    Text(text = "→", fontSize = 19.sp)
  }
}
