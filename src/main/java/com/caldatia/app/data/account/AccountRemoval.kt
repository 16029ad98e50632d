package com.caldatia.app.data.account

import android.app.Activity

import com.caldatia.app.domain.account.DeletionAuthResult

/** Account deletion, including the reauthentication it needs. */
interface AccountRemoval {
    /** Phone number of the signed-in account, if any. */
    fun phoneNumber(): String?

    suspend fun deleteNow(): DeletionAuthResult

    /**
     * phoneE164 is a number in E.164 form, such as +14155552671.
     */
    suspend fun requestPhoneCode(activity: Activity, phoneE164: String): DeletionAuthResult

    suspend fun completeAfterReauth(code: String): DeletionAuthResult

    suspend fun reauthenticateWithGoogleAndDelete(activity: Activity): DeletionAuthResult

    suspend fun finish(ownerUid: String)

    suspend fun retryLocalCleanup(): Boolean
}
