package io.cytabex.app.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import io.cytabex.app.CytaBexApp
import io.cytabex.app.data.ConversationSummary
import io.cytabex.app.push.ChatNotifications
import io.cytabex.app.ui.chat.ChatScreen
import io.cytabex.app.ui.chat.ChatViewModel
import io.cytabex.app.ui.conversations.ConversationListScreen
import io.cytabex.app.ui.theme.CytaBexTheme
import io.cytabex.app.update.AppUpdater
import io.cytabex.app.update.UpdateDialog
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** The one screen host: sign-in while signed out, else the inbox and the chat opened from it. */
class MainActivity : ComponentActivity() {
    /** A conversation that a notification's tap asked to open. */
    private val requestedConversation = MutableStateFlow<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = CytaBexApp.from(this)
        requestedConversation.value = intent.getStringExtra(ChatNotifications.EXTRA_CONVERSATION_UUID)
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        if (savedInstanceState == null) app.appScope.launch { AppUpdater.check(app) }
        setContent { CytaBexTheme { MainContent(app, requestedConversation) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.getStringExtra(ChatNotifications.EXTRA_CONVERSATION_UUID)?.let { requestedConversation.value = it }
    }
}

@Composable
private fun MainContent(app: CytaBexApp, requestedConversation: MutableStateFlow<String?>) {
    val user by app.session.user.collectAsStateWithLifecycle()
    val update by AppUpdater.offered.collectAsStateWithLifecycle()
    val requested by requestedConversation.collectAsStateWithLifecycle()
    // The open chat: its uuid and the tapped row, which is null when a notification opened it.
    var open by remember { mutableStateOf<Pair<String, ConversationSummary?>?>(null) }
    var signingOut by remember { mutableStateOf(false) }
    var hadUser by remember { mutableStateOf(false) }
    var expired by remember { mutableStateOf(false) }
    val screens = checkNotNull(LocalViewModelStoreOwner.current).viewModelStore

    LaunchedEffect(requested) {
        requested?.let { open = it to null; requestedConversation.value = null }
    }
    // A session that ends without a sign-out was ended by the server (a 401). Either way its
    // screens' state ends with it, so the next sign-in starts on a fresh inbox.
    LaunchedEffect(user) {
        if (user != null) {
            hadUser = true
            expired = false
        } else if (hadUser) {
            expired = !signingOut
            signingOut = false
            open = null
            screens.clear()
        }
    }

    val chat = open
    when {
        user == null -> SignInScreen(expired)
        chat == null -> ConversationListScreen(
            onOpen = { open = it.uuid to it },
            onSignOut = {
                signingOut = true
                app.appScope.launch {
                    // The session ends here whatever the server answers.
                    runCatching { app.api.logout(app.session.pushToken) }
                    app.session.clear()
                }
            },
        )
        else -> {
            BackHandler { open = null }
            val viewModel = viewModel(key = chat.first) { ChatViewModel(app, chat.first, chat.second) }
            ChatScreen(viewModel, onBack = { open = null })
        }
    }
    update?.let { UpdateDialog(it) }
}
