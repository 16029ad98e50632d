/*
 * Wraps the main screens in a modal drawer whose open state lives here. The wrapped content only
 * receives a callback that opens it. All six entries route through one helper that starts closing
 * the drawer and runs the entry's action. A back handler closes the drawer while it is open.
 * Simple mode arrives as a parameter here, not from LocalSimpleMode, and sets the entries' text
 * size and height.
 */
package com.caldatia.app.ui.navigation

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

private val Dark = Color(0xFF09283B)
private val Muted = Color(0xFF667B8E)

/**
 * The side menu of the main screens. [content] gets the action that opens the menu; each entry
 * closes the menu and then runs its action. The header shows whose medications are on screen.
 */
@Composable
fun AppSideMenu(
    profileName: String,
    simpleMode: Boolean,
    onProfile: () -> Unit,
    onFamilyProfiles: () -> Unit,
    onSettings: () -> Unit,
    onHelpSupport: () -> Unit,
    onTermsPrivacy: () -> Unit,
    onSignOut: () -> Unit,
    content: @Composable (openMenu: () -> Unit) -> Unit,
) {
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // The close runs in a launched coroutine, so action() is called at once in the same click,
    // without waiting for the drawer animation to finish.
    val choose: (() -> Unit) -> Unit = { action ->
        scope.launch { drawerState.close() }
        action()
    }
    // Gestures are on only while the drawer is open. A closed drawer cannot be swiped open and
    // opens only through the callback given to content, while an open one can be swiped shut.
    ModalNavigationDrawer(
        drawerState = drawerState,
        gesturesEnabled = drawerState.isOpen,
        drawerContent = {
            ModalDrawerSheet(drawerContainerColor = Color.White) {
                Column(Modifier.padding(horizontal = 24.dp, vertical = 20.dp)) {
                    Text(profileName, color = Dark, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(2.dp))
                    Text("Current profile", color = Muted, fontSize = 13.sp)
                }
                MenuEntry(MenuGlyph.Profile, "Profile", simpleMode) { choose(onProfile) }
                MenuEntry(MenuGlyph.Family, "Family Profiles", simpleMode) { choose(onFamilyProfiles) }
                MenuEntry(MenuGlyph.Settings, "Settings", simpleMode) { choose(onSettings) }
                MenuEntry(MenuGlyph.Help, "Help & Support", simpleMode) { choose(onHelpSupport) }
                MenuEntry(MenuGlyph.Terms, "Terms & Privacy", simpleMode) { choose(onTermsPrivacy) }
                MenuEntry(MenuGlyph.Logout, "Sign out", simpleMode) { choose(onSignOut) }
            }
        },
    ) {
        // The lambda handed to content launches the open animation on the same scope that the
        // entries use to close it.
        content { scope.launch { drawerState.open() } }
    }
    // Registered after the content, so Back closes an open menu before it reaches the screen.
    BackHandler(enabled = drawerState.isOpen) { scope.launch { drawerState.close() } }
}

/**
 * selected is always false, so no entry is ever highlighted as the current one.
 */
@Composable
private fun MenuEntry(glyph: MenuGlyph, label: String, simpleMode: Boolean, onClick: () -> Unit) {
    // Simple mode gives each entry larger text and a taller touch target.
    NavigationDrawerItem(
        label = { Text(label, color = Dark, fontSize = if (simpleMode) 19.sp else 16.sp, fontWeight = FontWeight.SemiBold) },
        selected = false,
        onClick = onClick,
        modifier = Modifier
            .padding(horizontal = 12.dp)
            .heightIn(min = if (simpleMode) 64.dp else 56.dp),
        icon = { Icon(glyph.icon(), contentDescription = null, modifier = Modifier.size(24.dp), tint = Dark) },
    )
}

/**
 * The when has no else branch, so every MenuGlyph case must be listed here for the expression to
 * compile.
 */
private fun MenuGlyph.icon(): ImageVector = when (this) {
    MenuGlyph.Profile -> Icons.Outlined.Person
    MenuGlyph.Family -> Icons.Outlined.Groups
    MenuGlyph.Settings -> Icons.Outlined.Settings
    MenuGlyph.Help -> Icons.AutoMirrored.Outlined.HelpOutline
    MenuGlyph.Terms -> Icons.Outlined.Description
    MenuGlyph.Logout -> Icons.AutoMirrored.Outlined.Logout
}
