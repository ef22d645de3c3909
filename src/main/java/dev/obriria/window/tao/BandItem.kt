package dev.obriria.window.tao

import androidx.compose.runtime.Composable

// One keyed item placed inside a band; the caller supplies its content.
internal class BandItem(
    val key: String,
    val content: @Composable () -> Unit,
)
