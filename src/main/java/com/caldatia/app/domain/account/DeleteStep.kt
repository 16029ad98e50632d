/*
 * Wizard steps, listed in the order DeleteAccountFlow.forward walks them.
 */
package com.caldatia.app.domain.account

enum class DeleteStep { Reason, Help, Confirm, Success }
