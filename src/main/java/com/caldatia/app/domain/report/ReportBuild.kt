package com.caldatia.app.domain.report

/**
 * The outcome of building a report, classified by *why* it is (or is not) available.
 */
sealed class ReportBuild {

    /** A report could not be built — distinct from simply having no history. */
    data object Unavailable : ReportBuild()

    /** The selected scope has no history rows. */
    data object NoHistory : ReportBuild()

    /** A built report is ready to preview and export. */
    data class Ready(val report: AdherenceReport) : ReportBuild()
}
