/*
 * Repeat choices; schedules store the name, compared against name in checks.
 */
package com.caldatia.app.domain.medication

enum class RepeatOption { EVERY_DAY, SPECIFIC_DAYS, EVERY_X_DAYS, SELECTED_DATES }
