package dev.obriria.window.tao

import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/** How long the pointer rests on a tab before its preview shows. */
internal val HoverPreviewDelay: Duration = 500.milliseconds

/** Where the preview card shows from the tab's top-left: below the strip. */
internal val HoverPreviewOffset: DpOffset = DpOffset(0.dp, 40.dp)
