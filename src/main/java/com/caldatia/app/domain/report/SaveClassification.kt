/*
 * Lists three outcomes for a save: cancelled, rejected or write.
 */
package com.caldatia.app.domain.report

enum class SaveClassification { CANCELLED, REJECTED, WRITE }
