/*
 * Three ways a medication schedule can end.
 */
package com.caldatia.app.domain.medication

enum class EndOption { NO_END, AFTER_DAYS, ON_DATE }
