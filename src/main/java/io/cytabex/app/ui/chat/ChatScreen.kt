package io.cytabex.app.ui.chat

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.cytabex.app.CytaBexApp
import io.cytabex.app.R
import io.cytabex.app.data.ChatMessage
import io.cytabex.app.data.ConversationSummary
import io.cytabex.app.data.PendingFile
import io.cytabex.app.ui.theme.Brand
import io.cytabex.app.ui.theme.ChatBackground
import io.cytabex.app.ui.theme.ErrorRed
import io.cytabex.app.ui.theme.MutedText
import io.cytabex.app.ui.theme.Navy
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.launch

@Composable
fun ChatScreen(viewModel: ChatViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val state = viewModel.state.collectAsStateWithLifecycle()
    val detailsOpen = remember { mutableStateOf(false) }
    val s = state.value
    val finished = ConversationSummary.isFinished(s.status)

    // Polls while the screen is composed; leaving it cancels the loop and clears the visible marker.
    LaunchedEffect(viewModel) { syncConversation(CytaBexApp.from(context), viewModel.conversationUuid, context, viewModel) }
    // Each notice is shown once, then cleared.
    LaunchedEffect(s.notice) {
        s.notice?.let { Toast.makeText(context, it, Toast.LENGTH_LONG).show(); viewModel.dismissNotice() }
    }
    if (detailsOpen.value) ContactDetailsSheet(viewModel) { detailsOpen.value = false }

    Scaffold(topBar = {
        TopAppBar(
            title = { ChatHeader(detailsOpen, state) },
            navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back), tint = Color.White) } },
            actions = {
                IconButton(viewModel::take) { Icon(Icons.Filled.PersonAdd, stringResource(R.string.take_conversation), tint = Color.White) }
                if (finished) IconButton({ viewModel.setStatus(ConversationSummary.STATUS_OPEN) }) { Icon(Icons.Filled.LockOpen, stringResource(R.string.reopen_conversation), tint = Color.White) }
                else IconButton({ viewModel.setStatus(ConversationSummary.STATUS_CLOSED) }) { Icon(Icons.Filled.CheckCircle, stringResource(R.string.close_conversation), tint = Color.White) }
                IconButton({ detailsOpen.value = true }) { Icon(Icons.Filled.Info, stringResource(R.string.contact_details), tint = Color.White) }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Navy, titleContentColor = Color.White),
        )
    }) { inner ->
        Column(Modifier.padding(inner).fillMaxSize().background(ChatBackground)) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The spinner and the error replace the list only while no message is known.
                when {
                    s.loading && s.messages.isEmpty() -> CircularProgressIndicator()
                    s.error != null && s.messages.isEmpty() -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(s.error, color = ErrorRed)
                        TextButton({ scope.launch { viewModel.sync() } }) { Text(stringResource(R.string.retry)) }
                    }
                    s.messages.isEmpty() -> Text(stringResource(R.string.no_messages_yet), color = MutedText)
                    else -> MessageList(s.messages, viewModel)
                }
            }
            if (finished) Text(stringResource(R.string.conversation_closed), Modifier.fillMaxWidth().background(Color.White).padding(16.dp), color = MutedText, textAlign = TextAlign.Center)
            else MessageComposer(viewModel::send)
        }
    }
}

@Composable
private fun MessageList(messages: List<ChatMessage>, viewModel: ChatViewModel) {
    val rows = remember(messages) { chatRows(messages) }
    val listState = rememberLazyListState()
    // Follows the newest row whenever rows are added.
    LaunchedEffect(rows.size) { listState.scrollToItem(rows.lastIndex) }
    LazyColumn(Modifier.fillMaxSize(), listState, PaddingValues(horizontal = 8.dp, vertical = 6.dp)) {
        items(rows, key = { it.key }) { row ->
            when (row) {
                is ChatRow.Day -> DayDivider(row.date)
                is ChatRow.Bubble -> MessageBubble(row.message, viewModel)
            }
        }
    }
}

/**
 * Puts a day divider before the first message of each local date. A message without a time counts
 * as today, and each date gets one divider even if an unsent bubble from an earlier day sorts last.
 */
internal fun chatRows(messages: List<ChatMessage>, zone: ZoneId = ZoneId.systemDefault()): List<ChatRow> = buildList {
    val days = mutableSetOf<LocalDate>()
    messages.forEach { message ->
        val date = (message.createdAt ?: Instant.now()).atZone(zone).toLocalDate()
        if (days.add(date)) add(ChatRow.Day(date))
        add(ChatRow.Bubble(message))
    }
}

@Composable
private fun DayDivider(date: LocalDate) {
    val today = LocalDate.now()
    val label = when (date) {
        today -> stringResource(R.string.today)
        today.minusDays(1) -> stringResource(R.string.yesterday)
        else -> date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
    }
    Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
        Text(label, Modifier.background(Color.White, RoundedCornerShape(8.dp)).padding(horizontal = 10.dp, vertical = 3.dp), color = MutedText, fontSize = 12.sp)
    }
}

@Composable
private fun MessageComposer(onSend: (String, List<PendingFile>) -> Unit) {
    val context = LocalContext.current
    var text by rememberSaveable { mutableStateOf("") }
    var files by remember { mutableStateOf(listOf<PendingFile>()) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        files = files + uris.map { pendingFile(context, it) }
    }
    Column(Modifier.fillMaxWidth().background(Color.White)) {
        // Picked files wait here as chips; tapping one removes it before sending.
        if (files.isNotEmpty()) LazyRow(contentPadding = PaddingValues(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(files) { file ->
                InputChip(false, { files = files - file }, { Text(file.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    trailingIcon = { Icon(Icons.Filled.Close, stringResource(R.string.remove), Modifier.size(16.dp)) })
            }
        }
        Row(Modifier.padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton({ picker.launch(arrayOf("*/*")) }) { Icon(Icons.Filled.AttachFile, stringResource(R.string.attach), tint = MutedText) }
            OutlinedTextField(text, { text = it }, Modifier.weight(1f), placeholder = { Text(stringResource(R.string.message_hint)) }, maxLines = 5, shape = RoundedCornerShape(20.dp))
            IconButton({ onSend(text, files); text = ""; files = emptyList() }, enabled = text.isNotBlank() || files.isNotEmpty()) {
                Icon(Icons.AutoMirrored.Filled.Send, stringResource(R.string.send), tint = Brand)
            }
        }
    }
}

/** Names a picked document by its display name, falling back to the uri's last segment. */
private fun pendingFile(context: Context, uri: Uri): PendingFile {
    val resolver = context.contentResolver
    val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null }
    return PendingFile(uri, name ?: uri.lastPathSegment ?: "file", resolver.getType(uri) ?: "application/octet-stream")
}
