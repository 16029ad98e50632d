/*
 * Renders a scrollable screen for one supply from a SupplyDetailsUiState, showing a loading
 * message, an unavailable message, or the supply figures with an update button. Pressing the
 * button sets local sheet state, which opens QuantitySheet. The entered quantity goes to the
 * caller's onUpdateQuantity together with a result callback. The sheet hides only when that
 * callback reports true, while its dismiss lambda hides it directly.
 */
package com.caldatia.app.ui.supply

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldatia.app.ui.navigation.NisaBackButton

private val Green = Color(0xFF08A65B)
private val Dark = Color(0xFF09283B)
private val Muted = Color(0xFF667B8E)
private val Background = Color(0xFFFFFEFB)
private val Delete = Color(0xFF9F2D2D)

@Composable
fun SupplyDetailsScreen(
    state: SupplyDetailsUiState,
    onBack: () -> Unit,
    onUpdateQuantity: (String, (Boolean) -> Unit) -> Unit,
) {
    // Held with remember rather than in SupplyDetailsUiState, so it survives recomposition but is
    // lost when the screen leaves composition.
    var showSheet by remember { mutableStateOf(false) }
    val details = state.content
    Column(
        modifier = Modifier.fillMaxSize().background(Background).statusBarsPadding()
            .navigationBarsPadding().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 4.dp),
    ) {
        NisaBackButton(onBack, Modifier.align(Alignment.Start))
        Spacer(Modifier.height(8.dp))
        Text("Supply details", color = Dark, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        // Loading is checked before content, so any content is ignored while loading is true; the
        // state defaults of true and null show the loading text.
        if (state.loading) {
            Text("Loading supply", color = Muted, fontSize = 16.sp)
        } else if (details == null) {
            Text("This supply is no longer available.", color = Dark, fontSize = 16.sp)
        } else {
            Text(details.name, color = Dark, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(16.dp))
            Text("Supply", color = Dark, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            SupplyLine("Estimated supply", details.estimatedSupply)
            SupplyLine("Amount used per dose", details.amountPerDose)
            SupplyLine("Low-supply alert", details.lowSupplyAlert)
            // The warning line appears only when the content flags low supply, and it adds its own
            // spacer before the button.
            if (details.low) {
                Text("Low supply", color = Delete, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
            }
            Button(
                onClick = { showSheet = true }, modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(13.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Green, contentColor = Color.White),
                content = supplyDetailsUpdateQuantityLabel,
            )
        }
    }
    // Requiring details keeps the sheet hidden if content becomes null while it is open, but
    // showSheet stays true, so the sheet returns if content reappears.
    if (showSheet && details != null) {
        // The sheet closes only once the update reports success.
        QuantitySheet(
            { showSheet = false },
            { quantity -> onUpdateQuantity(quantity) { saved -> if (saved) showSheet = false } },
        )
    }
}

/**
 * Has no container of its own, so the label, value and spacer are placed straight into the
 * caller's Column.
 */
@Composable
private fun SupplyLine(label: String, value: String) {
    Text(label, color = Muted, fontSize = 13.sp)
    Text(value, color = Dark, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(12.dp))
}

/**
 * Typed as a RowScope lambda so it can be passed unchanged as the Button's content slot.
 */
internal val supplyDetailsUpdateQuantityLabel: @Composable RowScope.() -> Unit = {
    Text("Update quantity", fontWeight = FontWeight.Bold)
}
