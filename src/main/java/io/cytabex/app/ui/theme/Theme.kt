/*
 * Defines the app's colour constants and a light Material 3 colour scheme built from some of them,
 * then wraps composable content in MaterialTheme with that scheme so descendants can read these
 * colours through MaterialTheme.colorScheme.
 */
package io.cytabex.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val Navy = Color(0xFF0D2B4E)
val Brand = Color(0xFF1E88E5)
val ChatBackground = Color(0xFFEFEAE2)
val OutgoingBubble = Color(0xFFD9EBFF)
val IncomingBubble = Color.White
val SystemBubble = Color(0xFFFFF3C4)
val MutedText = Color(0xFF667781)
val UnreadBlue = Color(0xFF1E88E5)
val ErrorRed = Color(0xFFD93025)
val BorderColor = Color(0xFFD0D7DE)

/**
 * Only primary, secondary, background, surface, error and the listed on-colours are set here;
 * every other role keeps its lightColorScheme default.
 */
private val colors: ColorScheme = lightColorScheme(
    primary = Navy,
    onPrimary = Color.White,
    secondary = Brand,
    onSecondary = Color.White,
    background = Color.White,
    surface = Color.White,
    error = ErrorRed,
)

@Composable
fun CytaBexTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = colors, content = content)
}
