/*
 * Draws a tappable header row for a chat screen with an initials avatar, the contact name and a
 * one-line subtitle built from ChatState. Tapping anywhere in the row sets detailsOpen to true,
 * and the caller owns that flag and decides what opening the details means. Because ChatState is
 * read through State, the header redraws when the state object changes.
 */
package io.cytabex.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.cytabex.app.R
import io.cytabex.app.ui.common.InitialsAvatar

@Composable
internal fun ChatHeader(detailsOpen: MutableState<Boolean>, state: State<ChatState>) {
    Row(
        modifier = Modifier.clickable { detailsOpen.value = true },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        InitialsAvatar(state.value.contactName, 38.dp)
        Spacer(Modifier.width(10.dp))
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The name is kept to one ellipsized line so the subtitle line stays in place.
            Text(
                state.value.contactName,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // A non-null assignedTo is formatted into the assigned_to string; null falls back to
            // the unassigned string, so this text is never null.
            val assignmentText = state.value.assignedTo?.let { stringResource(R.string.assigned_to, it) }
                ?: stringResource(R.string.unassigned)
            // Blank parts are dropped before joining, so a blank subtitle gives just the
            // assignment text with no leading " · ", while a non-blank subtitle gives "subtitle ·
            // assignment".
            Text(
                listOf(state.value.subtitle, assignmentText).filter { it.isNotBlank() }
                    .joinToString(" · "),
                color = Color.White.copy(alpha = 0.8f),
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}
