package com.caldatia.app.domain.report

/** Which medications a report covers. */
enum class ReportMode { SINGLE, ALL }
