package com.caldatia.app.data.auth

import com.caldatia.app.domain.auth.AuthErrorCode

/** An auth call failed with a known [AuthErrorCode]. */
internal class AuthCallException(val code: AuthErrorCode) : Exception()
