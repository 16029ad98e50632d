package com.caldatia.app.data.auth

/** The auth flow was cancelled. */
internal class AuthCancelledException : Exception()
