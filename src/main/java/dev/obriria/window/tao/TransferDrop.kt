/*
 * A drop result: Dock carries its DockTarget, while Stay carries nothing.
 */
package dev.obriria.window.tao

sealed interface TransferDrop {
	data class Dock(val target: DockTarget) : TransferDrop
	data object Stay : TransferDrop
}
