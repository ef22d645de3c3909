package dev.obriria.window.tao

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.DpSize

import dev.obriria.window.ExperimentalNucleusApi

/**
 * Parameters are read only on first composition; later changes to them are ignored.
 */
@Composable
@ExperimentalNucleusApi
fun rememberTabWorkspace(
    defaultWindowSize: DpSize = TabWorkspace.DefaultWindowSize,
    captureThumbnails: Boolean = false,
): TabWorkspace = remember {
    // Built once and kept for as long as the caller stays in composition.
    TabWorkspace(defaultWindowSize, captureThumbnails)
}
