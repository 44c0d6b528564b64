/*
 * Renders one entry of a conversation list with Jetpack Compose. ConversationRow lays out an
 * avatar with a channel badge, the name and time, a message preview with an unread counter, and a
 * metadata line, then draws a divider. MetaRow builds that metadata line from the brand, a waiting
 * timer, label chips, rating and status pills, and the assignee badge, and Pill is the shared chip
 * several of these use. Elapsed waiting time is measured against the `now` the caller passes in,
 * since nothing here reads a clock. initials and avatarHue are pure string helpers that are
 * visible across the module.
 */
package io.cytabex.app.ui.conversations

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.PersonAddAlt
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.cytabex.app.R
import io.cytabex.app.data.ChatMessage
import io.cytabex.app.data.ConversationLabel
import io.cytabex.app.data.ConversationSummary
import io.cytabex.app.ui.common.InitialsAvatar
import io.cytabex.app.ui.common.formatListTime
import java.time.Duration
import java.time.Instant
import java.util.Locale

/**
 * Colours shared by the row's text, badges and divider, so the unread and read styles stay
 * consistent.
 */
private val Slate900 = Color(0xFF0F172A)
private val Slate800 = Color(0xFF1E293B)
private val Slate500 = Color(0xFF64748B)
private val Slate400 = Color(0xFF94A3B8)
private val Slate300 = Color(0xFFCBD5E1)
private val Blue600 = Color(0xFF2563EB)
private val Divider = Color(0xFFEDF2F7)

/**
 * Maps a label's colour name to a (background, foreground) pair. LabelChip falls back to the
 * "gray" entry for any name not listed, so this key must stay present or getValue throws.
 */
private val labelPalette = mapOf(
    "gray" to (Color(0xFFF1F5F9) to Color(0xFF475569)),
    "blue" to (Color(0xFFEFF6FF) to Color(0xFF1D4ED8)),
    "green" to (Color(0xFFECFDF3) to Color(0xFF15803D)),
    "yellow" to (Color(0xFFFEFCE8) to Color(0xFFA16207)),
    "red" to (Color(0xFFFEF2F2) to Color(0xFFB91C1C)),
    "purple" to (Color(0xFFF5F3FF) to Color(0xFF6D28D9)),
    "pink" to (Color(0xFFFDF2F8) to Color(0xFFBE185D)),
    "orange" to (Color(0xFFFFF7ED) to Color(0xFFC2410C)),
    "teal" to (Color(0xFFF0FDFA) to Color(0xFF0F766E)),
)

/**
 * The whole row is one click target. The `unread` flag switches the colour and weight of the name,
 * time and preview together, and it also decides whether the counter badge appears.
 */
@Composable
fun ConversationRow(conversation: ConversationSummary, now: Instant, onClick: () -> Unit) {
    val context = LocalContext.current
    val unread = conversation.unread
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            // Finished conversations get a dimmed avatar at 60% opacity, while open ones are drawn
            // at full opacity.
            ContactAvatar(conversation, Modifier.alpha(if (conversation.isFinished) 0.6f else 1f))
            Spacer(Modifier.width(12.dp))
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        conversation.contactName,
                        Modifier.weight(1f),
                        color = if (unread) Slate900 else Slate800,
                        fontSize = 15.sp,
                        fontWeight = if (unread) FontWeight.ExtraBold else FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        conversation.lastActivityDisplay ?: formatListTime(context, conversation.lastMessageAt),
                        color = if (unread) Blue600 else Slate400,
                        fontSize = 11.sp,
                        fontWeight = if (unread) FontWeight.ExtraBold else FontWeight.SemiBold,
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        previewText(context, conversation),
                        Modifier.weight(1f),
                        color = if (unread) Slate800 else Slate500,
                        fontSize = 13.sp,
                        fontWeight = if (unread) FontWeight.SemiBold else FontWeight.Normal,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    if (unread) {
                        Spacer(Modifier.width(8.dp))
                        Box(
                            modifier = Modifier
                                .widthIn(min = 20.dp)
                                .height(20.dp)
                                .background(Blue600, CircleShape)
                                .padding(horizontal = 6.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                conversation.unreadCount.coerceAtLeast(1).toString(),
                                color = Color.White,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.ExtraBold,
                            )
                        }
                    }
                }
                MetaRow(conversation, now)
            }
        }
        HorizontalDivider(Modifier.padding(start = 68.dp), color = Divider)
    }
}

@Composable
private fun MetaRow(conversation: ConversationSummary, now: Instant) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Blank brand names are skipped entirely, so the row doesn't start with an empty gap.
            if (conversation.brandName.isNotBlank()) {
                Text(
                    conversation.brandName,
                    Modifier.widthIn(max = 150.dp),
                    color = Slate500,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            conversation.waitingSince?.let { WaitingPill(it, now) }
            // Only two label chips are shown, and any extras collapse into a counter. For example,
            // five labels give two chips and "+3".
            conversation.labels.take(2).forEach { LabelChip(it) }
            if (conversation.labels.size > 2) {
                Text(
                    "+${conversation.labels.size - 2}",
                    color = Slate400,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            if (conversation.ratingSubmitted) {
                Pill(
                    conversation.rating?.let { "★ $it/5" } ?: LocalContext.current.getString(R.string.rated),
                    Color(0xFFFEF9C3),
                    Color(0xFF854D0E),
                )
            }
            // The status pill appears only for a non-blank status other than open on a
            // conversation that isn't finished. Its first letter is capitalized, so "snoozed"
            // becomes "Snoozed".
            if (conversation.status != ConversationSummary.STATUS_OPEN && !conversation.isFinished && conversation.status.isNotBlank()) {
                Pill(conversation.status.replaceFirstChar { it.uppercase() }, Color(0xFFF1F5F9), Slate500)
            }
        }
        AssigneeBadge(conversation.assignedTo)
    }
}

@Composable
private fun WaitingPill(since: Instant, now: Instant) {
    val context = LocalContext.current
    // Negative spans, where `since` is after `now`, are clamped to 0 and shown as "<1m". Whole
    // minutes are truncated.
    val minutes = Duration.between(since, now).toMinutes().coerceAtLeast(0)
    val time = when {
        minutes < 1 -> "<1m"
        minutes < 60 -> "${minutes}m"
        // Under a day, the time shows hours and leftover minutes, so 135 minutes becomes "2h 15m".
        // From 1440 minutes on, only whole days show, so 1500 minutes becomes "1d".
        minutes < 1440 -> "${minutes / 60}h ${minutes % 60}m"
        else -> "${minutes / 1440}d"
    }
    // There are three colour schemes: 15 minutes or more, 5 to 14 minutes, and under 5 minutes.
    // Checks run from the highest threshold down, so the first match wins.
    val (bg, fg) = when {
        minutes >= 15 -> Color(0xFFFEE4E2) to Color(0xFFB42318)
        minutes >= 5 -> Color(0xFFFFF4E5) to Color(0xFFB54708)
        else -> Color(0xFFE8F1FF) to Color(0xFF0D4EA6)
    }
    Pill(context.getString(R.string.waiting_for, time), bg, fg, FontWeight.Black)
}

@Composable
private fun LabelChip(label: ConversationLabel) {
    // The border reuses the foreground colour at 20% alpha, so every palette entry gets a matching
    // outline without a third colour.
    val (bg, fg) = labelPalette[label.color] ?: labelPalette.getValue("gray")
    Text(
        label.name,
        Modifier
            .widthIn(max = 90.dp)
            .background(bg, CircleShape)
            .border(1.dp, fg.copy(alpha = 0.2f), CircleShape)
            .padding(horizontal = 7.dp, vertical = 1.dp),
        color = fg,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

@Composable
private fun Pill(text: String, bg: Color, fg: Color, weight: FontWeight = FontWeight.Bold) {
    Text(
        text,
        Modifier
            .background(bg, RoundedCornerShape(6.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = fg,
        fontSize = 11.sp,
        fontWeight = weight,
        maxLines = 1,
    )
}

@Composable
private fun AssigneeBadge(name: String?) {
    // An unassigned conversation shows an outlined add-person icon, and its content description
    // keeps it readable to accessibility services. An assigned one shows the name's initials
    // instead.
    if (name == null) {
        Box(
            Modifier
                .size(22.dp)
                .border(1.dp, Slate300, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Filled.PersonAddAlt,
                contentDescription = LocalContext.current.getString(R.string.unassigned),
                modifier = Modifier.size(13.dp),
                tint = Slate400,
            )
        }
    } else {
        Box(
            Modifier
                .widthIn(min = 22.dp)
                .height(22.dp)
                .background(Color(0xFFE0E7FF), CircleShape)
                .padding(horizontal = 5.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                initials(name),
                color = Color(0xFF3730A3),
                fontSize = 10.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }
    }
}

@Composable
private fun ContactAvatar(conversation: ConversationSummary, modifier: Modifier = Modifier) {
    Box(modifier = modifier.size(44.dp)) {
        InitialsAvatar(conversation.contactName, 44.dp, 15.sp)
        val (icon, brush) = channelBadge(conversation.channel)
        // The badge overhangs the avatar's bottom-right corner by 3dp. Painting white, then
        // padding 2dp, then painting the brush leaves a white ring around the channel colour.
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .offset(x = 3.dp, y = 3.dp)
                .size(19.dp)
                .background(Color.White, CircleShape)
                .padding(2.dp)
                .background(brush, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, conversation.channelLabel, modifier = Modifier.size(10.dp), tint = Color.White)
        }
    }
}

/**
 * Matching is case-insensitive with Locale.ROOT, so "WhatsApp" matches as well. Single colours are
 * written as two identical gradient stops so that every branch returns a Brush, and unknown
 * channels fall back to the globe icon.
 */
private fun channelBadge(channel: String): Pair<ImageVector, Brush> = when (channel.lowercase(Locale.ROOT)) {
    "messenger", "facebook", "facebook_messenger" ->
        Icons.Filled.ChatBubble to Brush.linearGradient(listOf(Color(0xFF0866FF), Color(0xFF0866FF)))
    "whatsapp" ->
        Icons.Filled.Phone to Brush.linearGradient(listOf(Color(0xFF16A34A), Color(0xFF16A34A)))
    "instagram" ->
        Icons.Filled.CameraAlt to Brush.linearGradient(listOf(Color(0xFFF58529), Color(0xFFDD2A7B), Color(0xFF8134AF)))
    else ->
        Icons.Filled.Language to Brush.linearGradient(listOf(Blue600, Blue600))
}

/**
 * Messages from an agent, an AI agent or the system get a muted, localized prefix such as "Team:
 * ". Other sender types show the bare text. The "no messages yet" text is used only when
 * lastMessage is null.
 */
private fun previewText(context: Context, conversation: ConversationSummary): AnnotatedString = buildAnnotatedString {
    conversation.lastMessage?.let { message ->
        val prefix = when (conversation.latestSenderType) {
            ChatMessage.SENDER_AGENT, ChatMessage.SENDER_AI_AGENT -> context.getString(R.string.preview_team)
            ChatMessage.SENDER_SYSTEM -> context.getString(R.string.preview_system)
            else -> null
        }
        if (prefix != null) {
            withStyle(SpanStyle(color = Slate400, fontWeight = FontWeight.SemiBold)) {
                append("$prefix: ")
            }
        }
        append(message)
    } ?: append(context.getString(R.string.no_messages_yet))
}

internal fun initials(value: String): String {
    // Anything that isn't a letter, a digit or whitespace becomes a space, so hyphens and
    // punctuation split words. For example, "x-ray team" becomes the parts x, ray and team.
    val cleaned = value.replace(Regex("[^\\p{L}\\p{N}\\s]"), " ").trim()
    val parts = cleaned.split(Regex("\\s+")).filter { it.isNotBlank() }
    // An empty string, or one made only of punctuation, leaves no parts and yields "?".
    if (parts.isEmpty()) return "?"
    // The result takes the first letters of the first and last parts, so "x-ray team" gives "XT".
    // A single word gives one letter.
    return (parts.first().take(1) + if (parts.size > 1) parts.last().take(1) else "")
        .uppercase()
}

// Stable hue in [0, 360) derived from the name.
internal fun avatarHue(value: String): Float {
    var hash = 0
    // Applying the modulus at every step keeps the hash in [0, 360), so it cannot overflow. For
    // example, "ab" gives 97, then (97·31 + 98) % 360 = 225.
    value.forEach { char -> hash = (hash * 31 + char.code) % 360 }
    return hash.toFloat()
}
