/*
 * Renders a family-member screen from a view model's state flow, either as a switcher that picks
 * whose medications Today shows (Switcher mode) or as a list where members are added and archived
 * (other modes). FamilyCareScreen collects the state and keeps local UI flags: whether the add
 * sheet is open, which member is pending removal, whether a removal was submitted, and which
 * switch is in flight. Every show/hide decision is delegated to FamilyScreenPresentation.
 * MemberCard draws one row with at most one action, and AddMemberDialog validates a nickname and
 * relationship before handing them back. Changes go through selectMember, addMember and
 * archiveMember, and the screen leaves via onBack once state.leave turns true.
 */
package com.caldatia.app.ui.family

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.caldatia.app.R
import com.caldatia.app.domain.family.FamilyMemberDraft
import com.caldatia.app.domain.family.FamilyMemberRow
import com.caldatia.app.domain.family.FamilyScreenMode
import com.caldatia.app.domain.family.FamilyScreenPresentation
import com.caldatia.app.domain.family.SubjectRelationships
import com.caldatia.app.ui.navigation.NisaBackButton

@Composable
fun FamilyCareScreen(
    viewModel: FamilyCareViewModel,
    mode: FamilyScreenMode,
    onBack: () -> Unit,
    onOpenReport: (String) -> Unit,
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, and each
    // new state value recomposes the screen.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // These flags use remember rather than rememberSaveable, so an open sheet or a pending removal
    // is lost when the activity is recreated.
    var addOpen by remember { mutableStateOf(false) }
    var removeSubject by remember { mutableStateOf<FamilyMemberRow?>(null) }
    var submitting by remember { mutableStateOf(false) }
    // Holds the id of the member whose switch was requested. While it is non-null, every Select
    // tap is ignored.
    var switchingId by remember { mutableStateOf<String?>(null) }

    // Keyed on state.leave, so the effect runs again only when that value changes. Recomposing
    // with leave already true does not call onBack a second time.
    LaunchedEffect(state.leave) {
        if (state.leave) onBack()
    }

    // Back closes the add-member sheet first, like its Cancel button.
    BackHandler(enabled = addOpen) { addOpen = false }

    // Background comes before the inset padding so the colour also fills behind the system bars.
    // The inner padding comes after verticalScroll, so it scrolls along with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFFFFEFB))
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 4.dp),
    ) {
        NisaBackButton(onBack)
        Text(
            FamilyScreenPresentation.title(mode),
            color = Color(0xFF09283B),
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(6.dp))
        // The subtitle depends only on whether the mode is Switcher.
        Text(
            if (mode == FamilyScreenMode.Switcher) {
                "Choose whose medications Today shows."
            } else {
                "People in this account. Reminders stay on this device."
            },
            color = Color(0xFF667B8E),
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
        // A null, empty or whitespace-only message shows nothing. The elvis on the next line only
        // satisfies the type checker.
        if (!state.message.isNullOrBlank()) {
            Spacer(Modifier.height(10.dp))
            Text(state.message ?: "", color = Color(0xFF09283B), fontSize = 14.sp)
        }
        Spacer(Modifier.height(16.dp))

        // Only Switcher mode draws the green "current" border, even when selectedId matches in
        // other modes. Passing null for onSelect or onRemove hides that button in the card.
        state.active.forEach { subject ->
            MemberCard(
                row = subject,
                current = subject.id == state.selectedId && mode == FamilyScreenMode.Switcher,
                onSelect = if (FamilyScreenPresentation.showSelect(mode, subject.id, state.selectedId)) {
                    {
                        // Ignore further taps while a switch is in flight.
                        if (switchingId == null) {
                            // switchingId is set before calling the view model, so a second tap in
                            // the same frame already sees it as non-null.
                            switchingId = subject.id
                            viewModel.selectMember(subject.id)
                        }
                    }
                } else {
                    null
                },
                onRemove = if (FamilyScreenPresentation.showRemove(mode, subject.primary, subject.active)) {
                    {
                        // submitting can still be true from an earlier confirmed removal.
                        // Resetting it here re-enables the dialog's buttons for the new target.
                        submitting = false
                        removeSubject = subject
                    }
                } else {
                    null
                },
            )
            Spacer(Modifier.height(10.dp))
        }

        // The hint depends on the mode and on how many active members are not primary.
        if (FamilyScreenPresentation.showManageHint(mode, state.active.count { !it.primary })) {
            Text(
                "Manage family members from Family Care on Today.",
                color = Color(0xFF667B8E),
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
        }

        if (FamilyScreenPresentation.showAdd(mode)) {
            Button(
                onClick = { addOpen = true },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF08A65B)),
            ) {
                Icon(Icons.Filled.Add, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text("Add Family Member")
            }
        }

        // The past section appears only when the mode allows it and at least one archived person
        // exists. Past cards get only a Report action.
        if (FamilyScreenPresentation.showPast(mode) && state.past.isNotEmpty()) {
            Spacer(Modifier.height(18.dp))
            Text("Past people", color = Color(0xFF09283B), fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            state.past.forEach { archived ->
                MemberCard(
                    row = archived,
                    onReport = { onOpenReport(archived.id) },
                )
                Spacer(Modifier.height(10.dp))
            }
        }
    }

    // Checking showAdd here as well means a leftover addOpen flag cannot show the sheet in a mode
    // without Add. The sheet closes right after addMember is called, without waiting for any
    // result.
    if (addOpen && FamilyScreenPresentation.showAdd(mode)) {
        AddMemberDialog(
            onDismiss = { addOpen = false },
            onSave = { nickname, relationship ->
                viewModel.addMember(nickname, relationship)
                addOpen = false
            },
        )
    }

    // The confirmation stays open while removeSubject is non-null. Tapping outside or pressing
    // back clears it only if no removal has been submitted.
    removeSubject?.let { target ->
        AlertDialog(
            onDismissRequest = { if (!submitting) removeSubject = null },
            title = { Text(FamilyScreenPresentation.removalTitle(target.displayName)) },
            text = {
                Text("Their medications and history move to Past people. This cannot be undone.")
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (!FamilyScreenPresentation.acceptRemoval(submitting)) return@TextButton
                        submitting = true
                        viewModel.archiveMember(target.id)
                        removeSubject = null
                    },
                    enabled = FamilyScreenPresentation.acceptRemoval(submitting),
                ) {
                    // Clicks are guarded by acceptRemoval in two places, the enabled flag and the
                    // early return. Once submitting is true, a second tap cannot archive twice.
                    // Clearing removeSubject then closes the dialog while submitting stays true
                    // until the next Remove tap resets it.
                    Text("Remove", color = Color(0xFF08A65B))
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        removeSubject = null
                    },
                    enabled = !submitting,
                ) { Text("Keep") }
            },
        )
    }
}

/**
 * Draws one member row: an initial badge, the name, a relationship label, an optional "Current
 * profile" mark, and at most one action button.
 */
@Composable
private fun MemberCard(
    row: FamilyMemberRow,
    current: Boolean = false,
    onSelect: (() -> Unit)? = null,
    onRemove: (() -> Unit)? = null,
    onReport: (() -> Unit)? = null,
) {
    // Clipping before the border and padding keeps the rounded 14dp outline and the content inside
    // the same shape.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .clip(RoundedCornerShape(14.dp))
            .border(
                1.dp,
                if (current) Color(0xFF08A65B) else Color(0xFFE3EBE7),
                RoundedCornerShape(14.dp),
            )
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(Color(0xFFE8F8EF)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                FamilyScreenPresentation.initial(row.displayName),
                color = Color(0xFF08A65B),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column the remaining width, so the action button stays at the
        // row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(row.displayName, color = Color(0xFF09283B), fontSize = 16.sp, fontWeight = FontWeight.Bold, lineHeight = 20.sp)
            Text(
                FamilyScreenPresentation.relationshipLabel(row.primary, row.relationship),
                color = Color(0xFF667B8E),
                fontSize = 13.sp,
            )
            if (current) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(painterResource(R.drawable.ic_nisa_check), null, Modifier.size(16.dp), tint = Color(0xFF08A65B))
                    Spacer(Modifier.width(4.dp))
                    Text("Current profile", color = Color(0xFF08A65B), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        when {
            // The first non-null callback wins, in the order Select, Remove, Report. If both
            // onSelect and onRemove are passed, only Select is shown.
            onSelect != null -> TextButton(
                onClick = onSelect,
                modifier = Modifier.heightIn(min = 48.dp),
            ) {
                Text(
                    "Select",
                    color = Color(0xFF08A65B),
                    maxLines = 1,
                )
            }
            onRemove != null -> TextButton(
                onClick = onRemove,
                modifier = Modifier.heightIn(min = 48.dp),
            ) {
                Text("Remove", color = Color(0xFF667B8E))
            }
            onReport != null -> TextButton(
                onClick = onReport,
                modifier = Modifier.heightIn(min = 48.dp),
            ) {
                Text("Report", color = Color(0xFF08A65B))
            }
        }
    }
}

/**
 * A full-screen scrim with a white card, built from plain Columns rather than a Dialog window. Its
 * fields are remembered inside this composable, so closing and reopening the sheet starts over
 * with an empty nickname and "Mother".
 */
@Composable
private fun AddMemberDialog(
    onDismiss: () -> Unit,
    onSave: (nickname: String, relationship: String) -> Unit,
) {
    var nickname by remember { mutableStateOf("") }
    var relationship by remember { mutableStateOf("Mother") }
    var error by remember { mutableStateOf<String?>(null) }

    // Full-screen sheet scrim (not default centered modal).
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x9909283B))
            .padding(24.dp),
    ) {
        // The 120dp spacer pushes the card down from the top edge of the scrim.
        Spacer(Modifier.height(120.dp))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Color.White)
                .padding(16.dp),
        ) {
            Text("Add Family Member", color = Color(0xFF09283B), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            // Input is cut to 40 characters, so pasting 50 characters keeps the first 40. Any edit
            // clears the previous validation error.
            OutlinedTextField(
                value = nickname,
                onValueChange = {
                    nickname = it.take(40)
                    error = null
                },
                label = { Text("Nickname") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Relationship options are split across two rows: the first three, then the rest.
                // With three or fewer options, the second row is empty. Selecting a chip replaces
                // the single chosen relationship.
                SubjectRelationships.family.take(3).forEach { option ->
                    FilterChip(
                        selected = relationship == option,
                        onClick = { relationship = option },
                        label = { Text(option) },
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                SubjectRelationships.family.drop(3).forEach { option ->
                    FilterChip(
                        selected = relationship == option,
                        onClick = { relationship = option },
                        label = { Text(option) },
                    )
                }
            }
            if (error != null) {
                Spacer(Modifier.height(6.dp))
                Text(error ?: "", color = Color(0xFFB3261E), fontSize = 13.sp)
            }
            Spacer(Modifier.height(10.dp))
            // validate returns a message when the input is rejected, and that message is shown in
            // red above the button. Otherwise the nickname is passed on exactly as typed, with no
            // trimming here.
            Button(
                onClick = {
                    val problem = FamilyMemberDraft.validate(nickname, relationship)
                    if (problem != null) error = problem else onSave(nickname, relationship)
                },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF08A65B)),
            ) { Text("Add") }
            // Cancel saves nothing. The draft is discarded because its state leaves composition
            // along with the sheet.
            TextButton(onClick = onDismiss) { Text("Cancel") }
        }
    }
}
