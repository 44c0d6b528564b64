/*
 * Renders the conversation inbox: a navy header with search, an overflow menu and Active/Finished
 * tabs, then assignment filter chips and a pull-to-refresh list. Every user choice is forwarded to
 * ConversationListViewModel, and the screen redraws from the single state object it exposes. The
 * list area picks one of four views (first-load spinner, error with retry, empty state, or rows)
 * from the loading flag, the error and whether any conversations are loaded. Paging is driven from
 * the list's scroll position, and a refresh is requested each time the screen is resumed.
 */
package io.cytabex.app.ui.conversations

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import io.cytabex.app.R
import io.cytabex.app.data.ConversationSummary
import io.cytabex.app.ui.theme.BorderColor
import io.cytabex.app.ui.theme.ErrorRed
import io.cytabex.app.ui.theme.MutedText
import io.cytabex.app.ui.theme.Navy
import java.time.Instant
import kotlinx.coroutines.delay

/**
 * Navigation is left to the caller through onOpen and onSignOut; the view model is obtained from
 * the current ViewModel store unless one is passed in.
 */
@Composable
fun ConversationListScreen(
    onOpen: (ConversationSummary) -> Unit,
    onSignOut: () -> Unit,
    viewModel: ConversationListViewModel = viewModel(),
) {
    // Collection stops while the lifecycle is below STARTED, so state changes arriving in the
    // background are not drawn until the screen is visible again.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // These three flags are held with remember, not rememberSaveable, so they reset to false when
    // the activity is recreated.
    var searching by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }
    var showNotifications by remember { mutableStateOf(false) }
    val lifecycle = LocalLifecycleOwner.current
    // The dialog's dismiss callback clears the flag, which removes the dialog on the next
    // recomposition.
    if (showNotifications) NotificationStatusDialog { showNotifications = false }
    // The Unit key starts this effect once; repeatOnLifecycle then runs refresh(true) on every
    // resume and cancels it on pause, while pull-to-refresh and retry call refresh(false).
    LaunchedEffect(Unit) { lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { viewModel.refresh(true) } }
    Scaffold(topBar = {
        Column(Modifier.background(Navy)) {
            // In search mode the title turns into a text field bound to state.search, so the typed
            // query lives in the view model, not in this composable.
            TopAppBar(
                title = {
                    if (searching) OutlinedTextField(state.search, { viewModel.setSearch(it) }, Modifier.fillMaxWidth(), singleLine = true, leadingIcon = { Icon(Icons.Default.Search, stringResource(R.string.search)) }, placeholder = { Text(stringResource(R.string.search_hint)) }, shape = RoundedCornerShape(20.dp), colors = OutlinedTextFieldDefaults.colors(focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent))
                    else Text(stringResource(R.string.conversations), fontWeight = FontWeight.Bold)
                },
                navigationIcon = {
                    if (searching) IconButton({ searching = false; viewModel.setSearch("") }) { Icon(Icons.Default.Close, stringResource(R.string.close_search), tint = Color.White) }
                    else Spacer(Modifier.size(48.dp))
                },
                actions = {
                    if (!searching) IconButton({ searching = true }) { Icon(Icons.Default.Search, stringResource(R.string.search), tint = Color.White) }
                    IconButton({ menuOpen = true }) { Icon(Icons.Default.MoreVert, stringResource(R.string.more), tint = Color.White) }
                    DropdownMenu(menuOpen, { menuOpen = false }) {
                        // Closing search through the navigation icon also calls setSearch(""), so
                        // the list never stays filtered behind a hidden field; the 48dp spacer
                        // keeps the title in the same place when search is off.
                        DropdownMenuItem({ Text(stringResource(R.string.sign_out)) }, {
                            onSignOut()
                            menuOpen = false
                        })
                        // Each menu item sets menuOpen to false after its action, so the menu does
                        // not remain open over the dialog or after sign-out.
                        DropdownMenuItem({ Text(stringResource(R.string.notifications)) }, {
                            showNotifications = true
                            menuOpen = false
                        })
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Navy, titleContentColor = Color.White),
            )
            // The tabs sit inside the navy Column, so they share the app bar's background.
            BoxTabs(state.box, viewModel::setBox)
        }
    }, content = { inner ->
        Column(Modifier.padding(inner).fillMaxSize()) {
            AssignmentFilters(state.assignment, viewModel::setAssignment)
            // The divider separates the filter chips from the scrollable list below.
            HorizontalDivider(color = Color(0xFFE9EDEF))
            // The pull indicator shows only when rows are already loaded; a first load with no
            // rows uses the centred spinner instead, so two spinners never appear together.
            PullToRefreshBox(isRefreshing = state.loading && state.conversations.isNotEmpty(), onRefresh = { viewModel.refresh(false) }, modifier = Modifier.fillMaxSize()) {
                // Branch order matters: with rows present, an error is not shown and the list
                // stays visible; the error view appears only when nothing is loaded.
                when {
                    state.loading && state.conversations.isEmpty() -> CenterBox { CircularProgressIndicator() }
                    state.error != null && state.conversations.isEmpty() -> CenterBox { Column(horizontalAlignment = Alignment.CenterHorizontally) { Text(state.error.orEmpty(), color = ErrorRed); TextButton({ viewModel.refresh(false) }) { Text(stringResource(R.string.retry)) } } }
                    state.conversations.isEmpty() -> CenterBox { Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) { Icon(Icons.Default.Inbox, null, Modifier.size(48.dp), tint = Color.Gray); Text(stringResource(R.string.no_conversations), fontWeight = FontWeight.Bold); Text(stringResource(R.string.no_conversations_hint), color = MutedText) } }
                    else -> ConversationList(state, onOpen, viewModel::loadMore)
                }
            }
        }
    })
}

/**
 * Maps the view model's box string to a tab index and reports the chosen tab's string back through
 * onChange.
 */
@Composable
private fun BoxTabs(box: String, onChange: (String) -> Unit) {
    val boxes = listOf("active" to R.string.box_active, "finished" to R.string.box_finished)
    // A box value not in the list, such as "archived", gives indexOfFirst = -1, which is raised to
    // 0, so the Active tab is highlighted.
    val selected = boxes.indexOfFirst { it.first == box }.coerceAtLeast(0)
    // The indicator is placed using the position of the selected tab, which the TabRow passes in
    // as it.
    TabRow(selected, containerColor = Navy, contentColor = Color.White, indicator = { with(TabRowDefaults) { SecondaryIndicator(Modifier.tabIndicatorOffset(it[selected]), color = Color.White) } }) {
        boxes.forEachIndexed { i, (value, label) -> Tab(i == selected, { onChange(value) }, text = { Text(stringResource(label)) }, unselectedContentColor = Color.White.copy(alpha = 0.7f)) }
    }
}

@Composable
private fun AssignmentFilters(assignment: String, onChange: (String) -> Unit) {
    // The string values are what setAssignment receives; the chip matching the current assignment
    // is drawn as selected and shows a check icon.
    val filters = listOf("all" to R.string.filter_all, "mine" to R.string.filter_mine, "unassigned" to R.string.filter_unassigned, "unread" to R.string.filter_unread)
    LazyRow(contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(filters) { (value, label) -> val selected = value == assignment; FilterChip(selected, { onChange(value) }, { Text(stringResource(label)) }, leadingIcon = if (selected) ({ Icon(Icons.Default.Check, null, Modifier.size(16.dp)) }) else null, colors = FilterChipDefaults.filterChipColors(selectedContainerColor = Navy.copy(alpha = .14f), selectedLabelColor = Navy, selectedLeadingIconColor = Navy), border = FilterChipDefaults.filterChipBorder(enabled = true, selected = selected, borderColor = BorderColor, selectedBorderColor = Navy)) }
    }
}

/**
 * Keeps its own scroll state and asks for the next page when scrolling nears the end of the loaded
 * rows.
 */
@Composable
private fun ConversationList(state: ConversationListState, onOpen: (ConversationSummary) -> Unit, onLoadMore: () -> Unit) {
    val listState = rememberLazyListState()
    // True once the last visible item is within four items of the end of the list.
    val nearEnd by remember { derivedStateOf { val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0; last >= listState.layoutInfo.totalItemsCount - 4 } }
    // Example: with 20 rows, nearEnd becomes true once index 16 is visible. Keying on nextPage as
    // well makes the effect run again when a new page token arrives while the user is still near
    // the end, so loading goes on until nextPage is null.
    LaunchedEffect(nearEnd, state.nextPage) { if (nearEnd && state.nextPage != null) onLoadMore() }
    // Ticks every 30 seconds so relative times in the rows stay current.
    val now by produceState(Instant.now()) { while (true) { delay(30_000); value = Instant.now() } }
    // The trailing loading item counts toward totalItemsCount, so it shifts the near-end threshold
    // by one while it is shown.
    LazyColumn(Modifier.fillMaxSize().background(Color.White), state = listState) {
        // Keying rows by uuid keeps scroll position and row identity across refreshes; Compose
        // lazy lists throw if two items share a key.
        items(state.conversations, key = { it.uuid }) { item ->
            ConversationRow(item, now) { onOpen(item) }
        }
        // Appended after the rows only while a further page is loading.
        if (state.loadingMore) item { LoadingMoreIndicator() }
    }
}


/**
 * By default fills all available space so the loading, error and empty views sit in the middle of
 * the list area.
 */
@Composable private fun CenterBox(modifier: Modifier = Modifier.fillMaxSize(), content: @Composable () -> Unit) = Box(modifier, Alignment.Center) { content() }

/**
 * Reuses CenterBox with a full-width padded row in place of the full-size default, so the spinner
 * fits at the end of the list.
 */
@Composable
private fun LoadingMoreIndicator() = CenterBox(Modifier.fillMaxWidth().padding(16.dp)) { CircularProgressIndicator(Modifier.size(24.dp)) }
