/*
 * Holds fixed composable lambdas for the family care screen's button labels, field label and
 * removal explanation, each built once as a property so callers reuse the same instance across
 * recompositions. Most take a RowScope receiver, which matches content slots typed RowScope.() ->
 * Unit, such as Material 3 buttons take.
 */
package com.caldatia.app.ui.family

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object ComposableSingletons {
  internal val addFamilyMemberLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Add Family Member")
  }

  /**
   * This one and nameLabel have no RowScope receiver, so they fit plain () -> Unit slots, such as
   * a dialog's text or a text field's label.
   */
  internal val removeMemberExplanation: @Composable () -> Unit = {
    Text(text = "This person leaves active family profiles. Their medications are stopped, and reminders that are not due yet are cancelled. Doses already due or already recorded, supply, and reports stay on this device.")
  }

  /**
   * Uses the same red as removeLabel, so both removal actions share one warning colour.
   */
  internal val removeFamilyMemberLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Remove family member", color = Color(0xFFB3261E))
  }

  internal val cancelRemoveLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
  }

  internal val selectLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Select", color = Color(0xFF08A65B))
  }

  internal val removeLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Remove", color = Color(0xFFB3261E))
  }

  internal val adherenceReportLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Adherence report")
  }

  internal val nameLabel: @Composable () -> Unit = {
    Text(text = "Name")
  }

  internal val saveLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Save")
  }

  internal val cancelEditLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
  }
}
