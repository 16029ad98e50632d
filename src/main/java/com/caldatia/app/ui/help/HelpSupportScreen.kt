/*
 * Renders a three-level help browser: the category list from HelpCatalog, the articles of one
 * category, and a single article, plus a contact row that tries to open an email app. The
 * navigation level lives in two remembered values, a category index and an article title. The
 * shown category and article are worked out from them on each recomposition, so clearing either
 * one steps back a level. The on-screen back button and the system back gesture both call goBack.
 * Group, CompactHelpRow and HelpGlyph give every list the same card, row and icon layout.
 */
package com.caldatia.app.ui.help

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldatia.app.R
import com.caldatia.app.domain.support.SupportMail
import com.caldatia.app.ui.navigation.NisaBackButton

private val Green = Color(0xFF08A65B)
private val Dark = Color(0xFF09283B)
private val Muted = Color(0xFF667B8E)
private val Border = Color(0xFFE3EBE7)
private val Background = Color(0xFFFFFEFB)

@Composable
fun HelpSupportScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // A null index means the top-level category list is shown.
    var openCategoryIndex by remember { mutableStateOf<Int?>(null) }
    // An article is found by its title within the open category; if two articles share a title,
    // the first one is opened.
    var openArticleTitle by remember { mutableStateOf<String?>(null) }
    var showMailFailed by remember { mutableStateOf(false) }
    var copied by remember { mutableStateOf(false) }

    // getOrNull turns an out-of-range index into a null category, so the screen falls back to the
    // top list instead of throwing.
    val category = openCategoryIndex?.let { HelpCatalog.categories.getOrNull(it) }
    val article = category?.articles?.firstOrNull { it.title == openArticleTitle }

    // Pops one level at a time: article to category, category to top list, top list to the
    // caller's onBack. Article is checked first because an open article always has an open
    // category too.
    fun goBack() {
        when {
            article != null -> openArticleTitle = null
            category != null -> openCategoryIndex = null
            else -> onBack()
        }
    }

    // While this screen is composed, the system back gesture steps through the same levels and
    // only leaves the screen from the top list.
    BackHandler { goBack() }

    // The whole column scrolls, so long article bodies and category lists need no scroll container
    // of their own.
    Column(
        Modifier
            .fillMaxSize()
            .background(Background)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        NisaBackButton(::goBack)

        when {
            article != null -> {
                Text(article.title, color = Dark, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(12.dp))
                Text(article.body, color = Dark, fontSize = 16.sp, lineHeight = 24.sp)
                Spacer(Modifier.height(16.dp))
                Text(
                    "For a question about what to take, or how much, ask a doctor or pharmacist. NISA MED does not give dosing advice.",
                    color = Muted,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                )
            }

            category != null -> {
                Text(category.title, color = Dark, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(12.dp))
                Group {
                    // A 1dp divider is drawn before every row except the first, so dividers appear
                    // only between rows; three articles give two dividers.
                    category.articles.forEachIndexed { index, item ->
                        if (index > 0) Spacer(Modifier.fillMaxWidth().height(1.dp).background(Border))
                        // Article rows pass no detail and no glyph, so they show only the title
                        // and the chevron.
                        CompactHelpRow(item.title, null, null) { openArticleTitle = item.title }
                    }
                }
            }

            else -> {
                Text("Help & Support", color = Dark, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                Text(
                    "Answers for reminders, medications, and your account.",
                    color = Muted,
                    fontSize = 15.sp,
                    lineHeight = 21.sp,
                )
                Spacer(Modifier.height(14.dp))
                Group {
                    HelpCatalog.categories.forEachIndexed { index, item ->
                        if (index > 0) Spacer(Modifier.fillMaxWidth().height(1.dp).background(Border))
                        // The category's position doubles as its glyph index, so icons follow list
                        // order; index 2 shows the people icon, and any index past 7 falls back to
                        // the mail icon.
                        CompactHelpRow(item.title, "${item.articles.size} topics", index) {
                            openCategoryIndex = index
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
                Group {
                    // Glyph 8 matches no explicit case in HelpGlyph and so takes the mail icon.
                    CompactHelpRow("Contact Support", SupportMail.ADDRESS, 8) {
                        // Resetting copied makes a repeated failure show the copy prompt again
                        // rather than the old confirmation.
                        copied = false
                        // startActivity throws when no activity handles ACTION_SENDTO for a mailto
                        // URI; runCatching turns that into a failed result instead of a crash.
                        val opened = runCatching {
                            context.startActivity(
                                Intent(Intent.ACTION_SENDTO, Uri.parse(SupportMail.mailtoUri())),
                            )
                        }
                        // A successful launch clears any earlier failure hint.
                        showMailFailed = opened.isFailure
                    }
                }
                if (showMailFailed) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "No email app opened. You can copy the address and write to support yourself.",
                        color = Muted,
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                    )
                    // Tapping copies the support address as plain text and switches the button
                    // label to a confirmation.
                    TextButton(
                        onClick = {
                            val clipboard = context.getSystemService(ClipboardManager::class.java)
                            clipboard?.setPrimaryClip(ClipData.newPlainText("NISA MED support", SupportMail.ADDRESS))
                            copied = true
                        },
                    ) {
                        Text(
                            if (copied) "Address copied" else "Copy ${SupportMail.ADDRESS}",
                            color = Green,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun Group(content: @Composable () -> Unit) {
    // The clip is applied before the background so the white fill and each row's click ripple stay
    // inside the rounded corners.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .border(1.dp, Border, RoundedCornerShape(14.dp))
            .background(Color.White),
    ) { content() }
}

@Composable
private fun CompactHelpRow(title: String, detail: String?, glyph: Int? = null, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        if (glyph != null) {
            HelpGlyph(glyph)
            Spacer(Modifier.width(10.dp))
        }
        Text(
            title,
            modifier = Modifier.weight(1f),
            color = Dark,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        if (detail != null) {
            Text(detail, color = Muted, fontSize = 12.sp)
            Spacer(Modifier.width(6.dp))
        }
        Icon(
            painter = painterResource(R.drawable.ic_nisa_chevron),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Muted,
        )
    }
}

@Composable
private fun HelpGlyph(index: Int) {
    // Indexes 0 to 7 each map to their own icon; every other value, including negative ones, shows
    // the mail icon.
    val drawable = when (index) {
        0 -> R.drawable.ic_help_bell
        1 -> R.drawable.ic_help_pill
        2 -> R.drawable.ic_help_people
        3 -> R.drawable.ic_help_package
        4 -> R.drawable.ic_help_mic
        5 -> R.drawable.ic_help_chart
        6 -> R.drawable.ic_help_shield
        7 -> R.drawable.ic_help_crown
        else -> R.drawable.ic_help_mail
    }
    Icon(
        painter = painterResource(drawable),
        contentDescription = null,
        modifier = Modifier.size(22.dp),
        tint = Green,
    )
}
