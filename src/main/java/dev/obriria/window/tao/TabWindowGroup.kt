/*
 * Holds the observable state of one tab window: the ordered tab ids, the selected tab, the
 * requested position and size, the hosting window and the hover state used for tab previews. Most
 * properties are backed by Compose snapshot state, so compositions that read them update when they
 * change, while their setters stay internal or private. Hover calls adjust a shared hovered id and
 * block flag. Slot bounds are stored as a plain list read by tab index.
 */
package dev.obriria.window.tao

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpSize

import dev.obriria.window.ExperimentalNucleusApi

@ExperimentalNucleusApi
class TabWindowGroup internal constructor(
    val id: String,
    initialPosition: DpOffset?,
    initialSize: DpSize,
) {
    /**
     * Strip order; slotsInWindowPx is indexed in parallel, so both lists must stay aligned for
     * slot lookups to match.
     */
    internal val tabIds: SnapshotStateList<String> = mutableStateListOf()

    private val selectedIdState: MutableState<String?> = mutableStateOf(null)
    private val positionState: MutableState<DpOffset?> = mutableStateOf(initialPosition)
    private val sizeState: MutableState<DpSize> = mutableStateOf(initialSize)
    private val windowState: MutableState<TaoWindow?> = mutableStateOf(null)

    var selectedId: String?
        get() = selectedIdState.value
        internal set(value) {
            selectedIdState.value = value
        }

    /**
     * The group window's last requested position.
     */
    var position: DpOffset?
        get() = positionState.value
        internal set(value) {
            positionState.value = value
        }

    var size: DpSize
        get() = sizeState.value
        internal set(value) {
            sizeState.value = value
        }

    /**
     * The native window hosting this group's tabs, if one is open.
     */
    var window: TaoWindow?
        get() = windowState.value
        internal set(value) {
            windowState.value = value
        }

    /**
     * A plain field rather than snapshot state, so assigning it does not by itself trigger
     * recomposition.
     */
    internal var slotsInWindowPx: List<Rect> = emptyList()

    private val hoveredIdState: MutableState<String?> = mutableStateOf(null)
    private val hoverBlockedState: MutableState<Boolean> = mutableStateOf(false)
    private val placementRevisionState: MutableState<Int> = mutableStateOf(0)

    /**
     * A copy, so callers cannot reorder the group through it.
     */
    val ids: List<String>
        get() = tabIds.toList()

    internal var hoveredId: String?
        get() = hoveredIdState.value
        private set(value) {
            hoveredIdState.value = value
        }

    internal var hoverBlocked: Boolean
        get() = hoverBlockedState.value
        private set(value) {
            hoverBlockedState.value = value
        }

    internal var placementRevision: Int
        get() = placementRevisionState.value
        private set(value) {
            placementRevisionState.value = value
        }

    // Slot bounds of the tab at the same index; empty or missing slots yield null.
    internal fun slotInWindowPx(id: String): Rect? =
        tabIds
            .indexOf(id)
            .takeIf { it >= 0 }
            ?.let(slotsInWindowPx::getOrNull)
            ?.takeUnless(Rect::isEmpty)

    internal fun noteHoverEnter(id: String?) {
        hoveredId = id
        // Entering any tab, even the same one, lifts a block left by an earlier press.
        hoverBlocked = false
    }

    internal fun noteHoverExit(id: String?) {
        // An exit for a tab that is no longer the hovered one is ignored, so an exit arriving
        // after the next tab's enter keeps that newer hover.
        if (hoveredId != id) return
        hoveredId = null
        hoverBlocked = false
    }

    /**
     * Blocks hover only when the pressed tab is the one currently hovered.
     */
    internal fun noteHoverPress(id: String?) {
        if (hoveredId == id) hoverBlocked = true
    }

    /**
     * Stores the requested position and size and bumps the placement revision so observers
     * can react to the request.
     */
    internal fun requestPlacement(position: DpOffset?, size: DpSize) {
        this.position = position
        this.size = size
        // Incremented even when position and size are unchanged, so a repeated request with equal
        // values still changes observed state.
        placementRevision++
    }
}
