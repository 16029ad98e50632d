package com.caldatia.app.ui.attention

import androidx.compose.foundation.border
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldatia.app.domain.dashboard.AttentionItem

/** One row of the attention list; tapping it opens the dose detail. */
@Composable
internal fun LazyItemScope.AttentionItemContent(
    items: List<AttentionItem>,
    onOpenDose: (String) -> Unit,
    index: Int,
) {
    // Throws IndexOutOfBoundsException when index is outside items.
    val item = items[index]
    // Order matters: bottom padding first keeps the row gap outside the card and untappable. Clip
    // precedes background and clickable so both follow the rounded shape. Inner padding last stays
    // inside the tap area.
    Text(
        text = "Scheduled at ${item.scheduledLabel}",
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp)
            .clip(RoundedCornerShape(14.dp))
            .border(1.dp, Border, RoundedCornerShape(14.dp))
            .background(Color.White)
            .clickable {
                // Passes the occurrence id, not the index, to name the dose.
                onOpenDose(item.occurrenceId)
            }
            .padding(14.dp),
        color = Dark,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
