/*
 * Builds the visitor details bottom sheet and the dialog for editing the contact.
 * ContactDetailsSheet asks the view model to load details, then follows its details state to show
 * a spinner, an error with retry, or DetailsContent. DetailsContent lays the data out as one lazy
 * list of header, contact rows, page views and technical rows, and each row copies its value on
 * long press through rememberCopy. Taps that open mail, dialer or browser go through
 * Context.launch, which shows a toast when no app can handle the intent. EditContactDialog sends
 * edits through viewModel.saveContact and closes only when that returns no failure.
 */
package io.cytabex.app.ui.chat

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.cytabex.app.R
import io.cytabex.app.data.ConversationDetails
import io.cytabex.app.data.PageView
import io.cytabex.app.ui.theme.Brand
import io.cytabex.app.ui.theme.ErrorRed
import io.cytabex.app.ui.theme.MutedText
import kotlinx.coroutines.launch

/**
 * Visitor details bottom sheet. Renders contact fields, a started-at line, page views (long press
 * copies the URL; tap opens it), technical details, plus an Edit action that lets the operator set
 * name/email/phone.
 */
@Composable
fun ContactDetailsSheet(viewModel: ChatViewModel, onDismiss: () -> Unit) {
    // Lifecycle-aware collection stops collecting while the screen is below the started state,
    // then resumes with the latest state.
    val state by viewModel.details.collectAsStateWithLifecycle()
    // This flag lives here and not in the sheet content, so the dialog can sit outside the
    // ModalBottomSheet.
    var editing by remember { mutableStateOf(false) }

    // Keyed on Unit, so the load runs once each time the sheet enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadDetails() }

    // Skipping the partial state opens the sheet fully expanded at once.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        when (val s = state) {
            DetailsState.Loading ->
                Box(Modifier.fillMaxWidth().height(200.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            is DetailsState.Failed ->
                Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(s.message, color = ErrorRed)
                    // Retry calls the same loader as the initial effect, which moves the state
                    // back through Loading.
                    TextButton(onClick = viewModel::loadDetails) { Text(stringResource(R.string.retry)) }
                }
            is DetailsState.Loaded -> DetailsContent(s.details, onEdit = { editing = true })
        }
    }

    // The dialog needs loaded details to prefill its fields. If a reload puts the state back into
    // Loading, the dialog disappears, but editing stays true, so it comes back when the state is
    // Loaded again.
    val loaded = (state as? DetailsState.Loaded)?.details
    if (editing && loaded != null) EditContactDialog(loaded, viewModel) { editing = false }
}

@Composable
private fun DetailsContent(details: ConversationDetails, onEdit: () -> Unit) {
    // The context is captured here because the onClick lambdas built inside the LazyColumn scope
    // are not composable and cannot read LocalContext.
    val context = LocalContext.current
    LazyColumn(Modifier.fillMaxWidth()) {
        item { DetailsHeader(details) }
        item { DetailsActions(details, onEdit) }

        // Contact rows.
        val contactRows = buildList {
            details.visitorName?.let { add(Triple(Icons.Filled.Person, it, null)) }
            details.identifier?.let { add(Triple(Icons.Filled.Person, it, null)) }
            details.email?.let { add(Triple(Icons.Filled.Email, it, Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$it")))) }
            // Only digits and '+' go into the tel: URI, so "+1 (555) 010-2000" dials
            // "+15550102000".
            details.phone?.let { add(Triple(Icons.Filled.Call, it, Intent(Intent.ACTION_DIAL, Uri.parse("tel:${it.filter { c -> c.isDigit() || c == '+' }}")))) }
        }
        // The placeholder appears only when all four contact fields are null.
        if (contactRows.isEmpty()) item { EmptyRow(stringResource(R.string.details_no_contact)) }
        items(contactRows.size) { i ->
            val (icon, value, intent) = contactRows[i]
            // A null intent gives a null onClick, which tells DetailRow to copy on tap and to draw
            // the value without the Brand colour.
            DetailRow(icon, value, onClick = intent?.let { { context.launch(it) } })
        }

        // The started line is left out entirely when startedAt is null.
        details.startedAt?.let { start -> item { LabeledRow(stringResource(R.string.details_started), start) } }

        // Page views.
        item { SectionHeader(stringResource(R.string.details_pages, details.pageViews.size)) }
        if (details.pageViews.isEmpty()) item { EmptyRow(stringResource(R.string.details_no_pages)) }
        items(details.pageViews.size) { i -> PageViewRow(details.pageViews[i]) }

        // Technical details.
        if (details.technical.isNotEmpty()) {
            item { SectionHeader(stringResource(R.string.details_technical)) }
            items(details.technical.size) { i ->
                val (key, value) = details.technical[i]
                // Each entry is destructured as a key/value pair, and the raw key is turned into a
                // localized label.
                LabeledRow(technicalLabel(key), value)
            }
        }
        item { Spacer(Modifier.height(8.dp)) }
    }
}

/** The contact's name, with its channel, brand and website beneath. */
@Composable
private fun DetailsHeader(details: ConversationDetails) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp), horizontalAlignment = Alignment.Start) {
        Text(stringResource(R.string.details_contact), color = Brand, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Text(details.name, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Null parts are dropped, then blank ones. For example, channel "Web", brand null and
        // website "" yield just "Web", with no stray separators.
        Text(listOfNotNull(details.channel, details.brand, details.website).filter { it.isNotBlank() }.joinToString(" · "), color = MutedText, fontSize = 13.sp)
    }
}

/** The Edit action, offered only when the server marks the contact editable. */
@Composable
private fun DetailsActions(details: ConversationDetails, onEdit: () -> Unit) {
    // Returning early emits nothing, so the list item for the actions takes no space.
    if (!details.editable) return
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.End) {
        TextButton(onClick = onEdit) {
            Icon(Icons.Filled.Edit, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text(stringResource(R.string.details_edit))
        }
    }
}

@Composable
private fun SectionHeader(title: String, action: @Composable () -> Unit = {}) {
    Column(Modifier, horizontalAlignment = Alignment.Start) {
        HorizontalDivider(Modifier.padding(top = 8.dp))
        Row(
            Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp).height(48.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(title, color = Brand, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // The slot defaults to an empty lambda, so the title sits alone at the start of the
            // row.
            action()
        }
    }
}

@Composable
private fun EmptyRow(text: String) {
    // Used as the placeholder line when a section has no data.
    Text(text, modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp), color = MutedText, fontSize = 14.sp)
}

/** A contact row. Long press copies the value; tap runs [onClick] (mailto:/tel:) when present, otherwise copies. */
@Composable
private fun DetailRow(icon: ImageVector, value: String, onClick: (() -> Unit)?) {
    // Each row takes the shared copy lambda, which copies the text and shows a confirmation toast.
    val copy = rememberCopy()
    Row(
        Modifier
            .fillMaxWidth()
            .combinedClickable(onLongClick = { copy(value) }, onClick = onClick ?: { copy(value) })
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = MutedText)
        Spacer(Modifier.width(18.dp))
        // Color.Unspecified falls back to the inherited text colour, so only actionable rows stand
        // out in Brand.
        Text(value, fontSize = 16.sp, color = if (onClick != null) Brand else Color.Unspecified)
    }
}

/** A small label + value row. Long press copies the value. */
@Composable
private fun LabeledRow(label: String, value: String) {
    val copy = rememberCopy()
    Column(
        Modifier.fillMaxWidth().combinedClickable(onLongClick = { copy(value) }, onClick = {}).padding(horizontal = 20.dp, vertical = 7.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(label, color = MutedText, fontSize = 12.sp)
        Text(value, fontSize = 15.sp)
    }
}

@Composable
private fun PageViewRow(pv: PageView) {
    val context = LocalContext.current
    val copy = rememberCopy()
    Row(
        Modifier
            .fillMaxWidth()
            .combinedClickable(onLongClick = { copy(pv.url) }, onClick = { context.launch(Intent(Intent.ACTION_VIEW, Uri.parse(pv.url))) })
            .padding(horizontal = 20.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // weight(1f) gives the text column the remaining width, so the timestamp and icon stay at
        // the end and long text is ellipsized.
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            // Without a title, the URL is shown on both lines.
            Text(pv.title ?: pv.url, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(pv.url, color = MutedText, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The extra spacer is added only together with the timestamp, so no gap is left when
        // viewedAt is null.
        pv.viewedAt?.let { Spacer(Modifier.width(10.dp)); Text(it, color = MutedText, fontSize = 12.sp) }
        Spacer(Modifier.width(8.dp))
        Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = null, modifier = Modifier.size(16.dp), tint = MutedText)
    }
}

@Composable
private fun EditContactDialog(details: ConversationDetails, viewModel: ChatViewModel, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // These fields are filled from details only on first composition. remember has no key, so
    // later changes to details do not reset what the user typed.
    var name by remember { mutableStateOf(details.visitorName ?: "") }
    var email by remember { mutableStateOf(details.email ?: "") }
    var phone by remember { mutableStateOf(details.phone ?: "") }
    // While saving is true, both buttons are disabled and outside taps or back cannot dismiss the
    // dialog, so the request can't be sent twice or dropped halfway.
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = { if (!saving) onDismiss() },
        confirmButton = {
            TextButton(enabled = !saving, onClick = {
                saving = true; error = null
                scope.launch {
                    // saveContact sends blank fields as null. A failure keeps the dialog open with
                    // the server's message.
                    val failure = viewModel.saveContact(name, email, phone)
                    // Null means success and closes the dialog. Otherwise the returned message is
                    // shown and saving is cleared so the user can retry.
                    if (failure == null) onDismiss() else { error = failure; saving = false }
                }
            }) { Text(stringResource(R.string.details_save)) }
        },
        dismissButton = { TextButton(enabled = !saving, onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.details_edit)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                // Input is sent as typed. The fields themselves do no trimming or validation.
                OutlinedTextField(name, { name = it }, label = { Text(stringResource(R.string.details_name)) }, singleLine = true)
                OutlinedTextField(email, { email = it }, label = { Text(stringResource(R.string.email)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), singleLine = true)
                OutlinedTextField(phone, { phone = it }, label = { Text(stringResource(R.string.details_phone)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), singleLine = true)
                // The error line appears only after a failed save and is cleared when the next
                // save starts.
                error?.let { Text(it, color = ErrorRed, fontSize = 13.sp) }
            }
        },
    )
}

@Composable
private fun rememberCopy(): (String) -> Unit {
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    // Keyed on clipboard and context, so the same lambda is reused across recompositions and
    // rebuilt only if either changes.
    return remember(clipboard, context) {
        { value: String ->
            clipboard.setText(AnnotatedString(value))
            // The toast uses the captured context, which is why that context is a key of the
            // remember above.
            Toast.makeText(context, R.string.details_copied, Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * Turns a technical key from the server into a localized label. Any key not listed here, including
 * one the server has not yet sent, gets the last-seen label.
 */
@Composable
private fun technicalLabel(key: String): String = stringResource(
    when (key) {
        "timezone" -> R.string.tech_timezone
        "language" -> R.string.tech_language
        "device" -> R.string.tech_device
        "screen" -> R.string.tech_screen
        "referrer" -> R.string.tech_referrer
        "os" -> R.string.tech_os
        "isp" -> R.string.tech_isp
        "current_page_url" -> R.string.tech_current_page
        "browser" -> R.string.tech_browser
        "ip_address" -> R.string.tech_ip
        "location" -> R.string.tech_location
        else -> R.string.tech_last_seen
    },
)

/**
 * Shared by the contact rows and the page view rows, so every external open handles a missing
 * handler in the same way.
 */
private fun Context.launch(intent: Intent) {
    // Only ActivityNotFoundException is caught, and it leads to a short toast. Other exceptions
    // from startActivity propagate.
    try { startActivity(intent) } catch (e: ActivityNotFoundException) {
        Toast.makeText(this, R.string.no_app_to_open, Toast.LENGTH_SHORT).show()
    }
}
