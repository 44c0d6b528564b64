package io.cytabex.app.ui

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.cytabex.app.CytaBexApp
import io.cytabex.app.R
import io.cytabex.app.push.PushRegistrar
import io.cytabex.app.ui.common.userMessage
import io.cytabex.app.ui.theme.ErrorRed
import io.cytabex.app.ui.theme.MutedText
import io.cytabex.app.ui.theme.Navy
import kotlinx.coroutines.launch

/** Email and password sign-in; [expired] says the last session was ended by the server. */
@Composable
fun SignInScreen(expired: Boolean) {
    val context = LocalContext.current
    val app = CytaBexApp.from(context)
    val scope = rememberCoroutineScope()
    var email by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.login_title), color = Navy, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.login_subtitle), color = MutedText)
        if (expired && error == null) Text(stringResource(R.string.session_expired), color = ErrorRed)
        OutlinedTextField(
            email, { email = it }, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text(stringResource(R.string.email)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text(stringResource(R.string.password)) },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        error?.let { Text(it, color = ErrorRed) }
        // A blank field refuses the sign-in.
        Button(
            onClick = {
                busy = true
                error = null
                scope.launch {
                    runCatching { app.api.login(email.trim(), password, Build.MODEL ?: "Android") }
                        .onSuccess { (token, user) ->
                            app.session.save(token, user)
                            PushRegistrar.register(context)
                        }
                        .onFailure { error = userMessage(it, app) }
                    busy = false
                }
            },
            enabled = !busy && email.isNotBlank() && password.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        ) {
            if (busy) CircularProgressIndicator(Modifier.padding(2.dp), color = MutedText)
            else Text(stringResource(R.string.sign_in))
        }
    }
}
