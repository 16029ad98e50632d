// Stand-in for the exception classes of com.google.firebase.auth (Firebase Auth is not served here):
// each carries the error code that FirebaseAuthGateway's authErrorCode reads.
package com.google.firebase.auth

import com.google.firebase.FirebaseException

open class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)

open class FirebaseAuthInvalidCredentialsException(errorCode: String, message: String) :
    FirebaseAuthException(errorCode, message)

class FirebaseAuthWeakPasswordException(errorCode: String, message: String) :
    FirebaseAuthInvalidCredentialsException(errorCode, message)

class FirebaseAuthInvalidUserException(errorCode: String, message: String) :
    FirebaseAuthException(errorCode, message)

class FirebaseAuthUserCollisionException(errorCode: String, message: String) :
    FirebaseAuthException(errorCode, message)
