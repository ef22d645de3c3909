/*
 * Provides shared Compose pointer icons, each built by passing an integer code to TaoPointerIcon.
 */
package dev.obriria.window.tao

import androidx.compose.ui.input.pointer.PointerIcon

object TaoPointerIcons {

	/**
	 * Initialized once on first access to the object, so every caller shares these instances.
	 */
	val grab: PointerIcon = TaoPointerIcon(13)
	val grabbing: PointerIcon = TaoPointerIcon(14)
	val move: PointerIcon = TaoPointerIcon(5)
	val notAllowed: PointerIcon = TaoPointerIcon(6)
	val wait: PointerIcon = TaoPointerIcon(4)
	val progress: PointerIcon = TaoPointerIcon(8)
	val help: PointerIcon = TaoPointerIcon(7)
	val resizeEastWest: PointerIcon = TaoPointerIcon(9)
	val resizeNorthSouth: PointerIcon = TaoPointerIcon(10)
}
