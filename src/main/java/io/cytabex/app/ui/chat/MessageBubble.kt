package io.cytabex.app.ui.chat

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import io.cytabex.app.CytaBexApp
import io.cytabex.app.R
import io.cytabex.app.data.ApiClient
import io.cytabex.app.data.Attachment
import io.cytabex.app.data.ChatMessage
import io.cytabex.app.data.Reaction
import io.cytabex.app.data.SendState
import io.cytabex.app.ui.theme.Brand
import io.cytabex.app.ui.theme.ErrorRed
import io.cytabex.app.ui.theme.IncomingBubble
import io.cytabex.app.ui.theme.MutedText
import io.cytabex.app.ui.theme.OutgoingBubble
import io.cytabex.app.ui.theme.SystemBubble
import java.io.File
import java.io.IOException
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * One message: outgoing on the right, visitor on the left, system centred. Tapping a failed bubble
 * retries it; a long press opens copy and the reaction choices. Reaction chips toggle on tap.
 */
@Composable
internal fun MessageBubble(message: ChatMessage, viewModel: ChatViewModel) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    var menuOpen by remember { mutableStateOf(false) }
    val (align, color) = when {
        message.isSystem -> Alignment.CenterHorizontally to SystemBubble
        message.isOutgoing -> Alignment.End to OutgoingBubble
        else -> Alignment.Start to IncomingBubble
    }
    Column(Modifier.fillMaxWidth().padding(vertical = 3.dp), horizontalAlignment = align) {
        Box {
            Column(
                Modifier.widthIn(max = 290.dp).clip(RoundedCornerShape(12.dp)).background(color)
                    .combinedClickable(onLongClick = { menuOpen = true }, onClick = { viewModel.retry(message) })
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            ) {
                if (!message.isSystem) Text(message.senderName.ifBlank { stringResource(R.string.you) }, color = Brand, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                if (message.body.isNotBlank()) Text(message.body, fontSize = 15.sp)
                message.attachments.forEach { AttachmentView(it) }
                message.pendingFiles.forEach { Text(it.name, color = MutedText, fontSize = 13.sp) }
                Row(Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                    if (message.sendState == SendState.FAILED) Text(stringResource(R.string.sending_failed), color = ErrorRed, fontSize = 11.sp)
                    else Text(message.createdAt?.atZone(ZoneId.systemDefault())?.format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)).orEmpty(), color = MutedText, fontSize = 11.sp)
                    if (message.sendState == SendState.SENDING) Icon(Icons.Filled.Schedule, null, Modifier.padding(start = 3.dp).size(12.dp), tint = MutedText)
                }
            }
            DropdownMenu(menuOpen, { menuOpen = false }) {
                Row(Modifier.padding(horizontal = 8.dp)) {
                    Reaction.choices.forEach { (type, emoji) ->
                        Text(emoji, Modifier.clickable { menuOpen = false; viewModel.react(message, type) }.padding(6.dp), fontSize = 20.sp)
                    }
                }
                DropdownMenuItem({ Text(stringResource(R.string.copy_message)) }, {
                    menuOpen = false
                    clipboard.setText(AnnotatedString(message.body))
                    Toast.makeText(context, R.string.message_copied, Toast.LENGTH_SHORT).show()
                }, leadingIcon = { Icon(Icons.Filled.ContentCopy, null) })
            }
        }
        if (message.reactions.isNotEmpty()) Row(Modifier.padding(top = 2.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            message.reactions.forEach { r ->
                Text("${r.emoji} ${r.count}", Modifier.clip(CircleShape).background(if (r.reactedByMe) Brand.copy(alpha = 0.15f) else Color.White)
                    .border(1.dp, if (r.reactedByMe) Brand else Color.Transparent, CircleShape)
                    .clickable { viewModel.react(message, r.type) }.padding(horizontal = 8.dp, vertical = 2.dp), fontSize = 13.sp)
            }
        }
    }
}

/** An image shows as its picture once loaded; any other file (or an image still loading) as a file row. Tap opens it. */
@Composable
private fun AttachmentView(attachment: Attachment) {
    val context = LocalContext.current
    val app = CytaBexApp.from(context)
    val scope = rememberCoroutineScope()
    val open = { scope.launch { openAttachment(context, app.api, attachment) }; Unit }
    val image by produceState<ImageBitmap?>(null, attachment.uuid) { if (attachment.isImage) value = loadImage(app.api, attachment) }
    val bitmap = image
    if (bitmap != null) {
        Image(bitmap, attachment.name, Modifier.padding(top = 4.dp).sizeIn(maxWidth = 240.dp, maxHeight = 240.dp).clip(RoundedCornerShape(8.dp)).clickable(onClick = open))
    } else Row(Modifier.padding(top = 4.dp).clip(RoundedCornerShape(8.dp)).background(Color.Black.copy(alpha = 0.05f)).clickable(onClick = open).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.AutoMirrored.Filled.InsertDriveFile, stringResource(R.string.attachment), tint = MutedText)
        Spacer(Modifier.width(6.dp))
        Column {
            Text(attachment.name, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (attachment.sizeLabel.isNotBlank()) Text(attachment.sizeLabel, color = MutedText, fontSize = 11.sp)
        }
    }
}

/** Fetches the picture with the session's token; a failed or undecodable download gives null. */
private suspend fun loadImage(api: ApiClient, attachment: Attachment): ImageBitmap? = withContext(Dispatchers.IO) {
    val request = Request.Builder().url(api.attachmentUrl(attachment.uuid)).apply { api.authorizationHeader?.let { header("Authorization", it) } }.build()
    runCatching {
        api.http.newCall(request).execute().use { response ->
            if (response.isSuccessful) response.body?.byteStream()?.let { BitmapFactory.decodeStream(it) }?.asImageBitmap() else null
        }
    }.getOrNull()
}

/** Downloads into cache/attachments and offers the file to another app through the FileProvider. */
private suspend fun openAttachment(context: Context, api: ApiClient, attachment: Attachment) {
    try {
        val file = api.downloadAttachment(attachment, File(context.cacheDir, "attachments"))
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, attachment.mimeType).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    } catch (e: IOException) {
        Toast.makeText(context, R.string.open_file_failed, Toast.LENGTH_SHORT).show()
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, R.string.open_file_failed, Toast.LENGTH_SHORT).show()
    }
}

// Restart pieces of the bubble and its actions (MessageBubbleRestart, MessageActionsRestart): each re-runs
// the captured content through the given Composer, with the creation-time flags marked as forced.
internal fun recomposeMessageBubble(
    message: ChatMessage, replyText: String, onSelect: (ChatMessage) -> Unit, onAction: (ChatMessage) -> Unit, onDelete: (ChatMessage) -> Unit,
    messageContent: (Composer, Int) -> Unit, changed: Int, composer: Composer, changedFlags: Int,
) = messageContent(composer, changed or 1)

internal fun recomposeMessageActions(
    message: ChatMessage, replyText: String, onAction: (ChatMessage) -> Unit, onSelect: (ChatMessage) -> Unit, onDelete: (ChatMessage) -> Unit,
    messageContent: (Composer, Int) -> Unit, changed: Int, composer: Composer, changedFlags: Int,
) = messageContent(composer, changed or 1)
