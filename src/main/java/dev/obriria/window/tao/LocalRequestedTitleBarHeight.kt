package dev.obriria.window.tao

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf

/** The title-bar height, in dp, that the window's scaffold asks for; one state per window. */
val LocalRequestedTitleBarHeight: ProvidableCompositionLocal<MutableState<Float>> =
    staticCompositionLocalOf { mutableStateOf(0f) }
