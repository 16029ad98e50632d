/*
 * Writes each emitted subject selection into produced Compose state as a display name.
 */
package com.caldatia.app.navigation

import androidx.compose.runtime.ProduceStateScope

import com.caldatia.app.domain.family.SubjectSelectorState

import kotlinx.coroutines.flow.FlowCollector

internal class ProfileNameCollector(private val produceStateScope: ProduceStateScope<String>) : FlowCollector<SubjectSelectorState> {
    override suspend fun emit(value: SubjectSelectorState) {
        // A blank label, whether empty or only whitespace, is shown as "Me".
        produceStateScope.value = value.label.ifBlank { "Me" }
    }
}
