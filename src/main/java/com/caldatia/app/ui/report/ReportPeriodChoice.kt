/*
 * Lists the three period options a report can cover.
 */
package com.caldatia.app.ui.report

enum class ReportPeriodChoice { WEEK, MONTH, CUSTOM }
