/*
 * Supplies the Dp size a window should take, worked out inside a WindowGeometryProviderScope. A
 * provider either returns a fixed size, reads the current window bounds, or leaves one or both
 * dimensions Unspecified.
 */
package dev.obriria.window.tao.v2

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize

fun interface WindowSizeProvider {
    fun WindowGeometryProviderScope.getSize(): DpSize

    companion object {
        val Default: WindowSizeProvider = Fixed(DEFAULT_WINDOW_SIZE)

        val Current: WindowSizeProvider = object : WindowSizeProvider {
            override fun WindowGeometryProviderScope.getSize(): DpSize {
                // Each dimension is the difference of opposite edges, so left 10 and right 410
                // give a width of 400.
                val bounds = windowMetrics.bounds
                return DpSize(
                    width = bounds.right - bounds.left,
                    height = bounds.bottom - bounds.top,
                )
            }
        }

        fun Fixed(size: DpSize): WindowSizeProvider {
            // The size is checked once, when the provider is built, rather than on every getSize
            // call.
            size.requireReal()
            return object : WindowSizeProvider {
                override fun WindowGeometryProviderScope.getSize() = size
            }
        }

        fun Fixed(width: Dp, height: Dp): WindowSizeProvider =
            Fixed(DpSize(width, height))

        val Unconstrained: WindowSizeProvider = object : WindowSizeProvider {
            override fun WindowGeometryProviderScope.getSize() = DpSize.Unspecified
        }

        /**
         * Only the height is fixed and checked here, and the width stays Dp.Unspecified.
         */
        fun PreferredWidth(height: Dp): WindowSizeProvider {
            height.requireReal("height")
            return object : WindowSizeProvider {
                override fun WindowGeometryProviderScope.getSize() = DpSize(Dp.Unspecified, height)
            }
        }

        /**
         * Only the width is fixed and checked here, and the height stays Dp.Unspecified.
         */
        fun PreferredHeight(width: Dp): WindowSizeProvider {
            width.requireReal("width")
            return object : WindowSizeProvider {
                override fun WindowGeometryProviderScope.getSize() = DpSize(width, Dp.Unspecified)
            }
        }
    }
}
