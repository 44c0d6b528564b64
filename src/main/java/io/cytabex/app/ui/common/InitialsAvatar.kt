package io.cytabex.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import io.cytabex.app.ui.conversations.avatarHue
import io.cytabex.app.ui.conversations.initials

/** A round avatar with the name's initials, in per-name colours; the inbox rows and the chat header use it. */
@Composable
fun InitialsAvatar(name: String, size: Dp, fontSize: TextUnit = (size.value * 0.36f).sp) {
    val hue = avatarHue(name)
    Box(Modifier.size(size).background(Color.hsl(hue, 0.7f, 0.92f), CircleShape), contentAlignment = Alignment.Center) {
        Text(initials(name), color = Color.hsl(hue, 0.55f, 0.32f), fontSize = fontSize, fontWeight = FontWeight.ExtraBold)
    }
}
