package dev.obriria.window.tao

import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpSize
import dev.obriria.window.ExperimentalNucleusApi

/**
 * Geometry and tab membership of one tab group: its [tabIds], the [selectedId], and the
 * group window's [position] and [size].
 */
@ExperimentalNucleusApi
public data class TabGroupSnapshot(
    val id: String,
    val tabIds: List<String>,
    val selectedId: String?,
    val position: DpOffset?,
    val size: DpSize,
)
