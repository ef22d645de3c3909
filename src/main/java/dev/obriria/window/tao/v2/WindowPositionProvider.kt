package dev.obriria.window.tao.v2

import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.minus
import androidx.compose.ui.unit.size
import kotlin.math.roundToInt

/**
 * Provides the position of a window for a given size.
 *
 * @see WindowSizeProvider
 * @see WindowBoundsProvider
 */
fun interface WindowPositionProvider {
    /**
     * @return The position of the window.
     *
     * @param size The size of the window.
     */
    fun WindowGeometryProviderScope.getPosition(size: DpSize): DpOffset

    companion object {
        /**
         * A [WindowPositionProvider] that ignores the given size and returns [DpOffset.Unspecified].
         */
        val Default = WindowPositionProvider { DpOffset.Unspecified }

        /**
         * A [WindowPositionProvider] that places the window at its current position.
         */
        val Current = WindowPositionProvider {
            windowMetrics.bounds.topLeft
        }

        /**
         * A [WindowPositionProvider] that centers the window on the screen.
         */
        val CenteredOnScreen: WindowPositionProvider = AlignedToScreen(Alignment.Center)

        /**
         * A [WindowPositionProvider] that centers the window within the parent window.
         */
        val CenteredInParentWindow: WindowPositionProvider =
            AlignedToParentWindow(Alignment.Center, Alignment.Center)

        /**
         * Creates a [WindowPositionProvider] that uses a static [position].
         */
        fun Absolute(position: DpOffset): WindowPositionProvider {
            // The offset is checked once here, so an unspecified or non-finite position fails at
            // creation time instead of on every lookup.
            position.requireReal()
            return WindowPositionProvider { position }
        }

        /**
         * Creates a [WindowPositionProvider] that uses a static [x] and [y] position.
         */
        fun Absolute(x: Dp, y: Dp): WindowPositionProvider {
            return Absolute(DpOffset(x, y))
        }

        /**
         * Creates a [WindowPositionProvider] that position the window aligned to the available
         * screen bounds.
         *
         * @param alignment the alignment of the window
         * @param offset The offset to apply on top of the aligned position in density independent pixels.
         */
        fun AlignedToScreen(alignment: Alignment, offset: DpOffset = DpOffset.Zero) =
            WindowPositionProvider { size ->
                // Available bounds are used, so alignment stays inside the usable screen area
                // rather than the full screen.
                val screenBounds = windowMetrics.screen.availableBounds
                val position = alignment.align(
                    size.roundToIntSize(),
                    screenBounds.size.roundToIntSize(),
                    LayoutDirection.Ltr
                )

                // Alignment returns a whole-unit offset inside the available bounds; adding the
                // screen origin turns it into a screen coordinate. A 400-wide window on a
                // 1000-wide area at left 0 with Center gives x = 300.
                val x = screenBounds.left + position.x.dp + offset.x
                val y = screenBounds.top + position.y.dp + offset.y
                DpOffset(x, y)
            }

        /**
         * Creates a [WindowPositionProvider] that position the window aligned to its parent window.
         * Fails with an [IllegalStateException] if the window has no parent.
         *
         * @param anchor the point at which the window will be anchored to the parent container bounds
         * @param alignment the point at which the child window will aligned to the anchor point
         * @param offset The offset to apply on top of the aligned position in density independent pixels.
         * @param excludeParentInsets If true, then the parent insets will be excluded from the parent window bounds.
         */
        fun AlignedToParentWindow(
            anchor: Alignment,
            alignment: Alignment,
            offset: DpOffset = DpOffset.Zero,
            excludeParentInsets: Boolean = false
        ) = WindowPositionProvider { size ->
            val parentMetrics = checkNotNull(parentWindowMetrics) {
                "No parent window metrics available; this window has no parent"
            }
            // Subtracting the insets narrows the parent rectangle, so anchors are resolved against
            // the inner area instead of the full frame.
            val parentBounds = if (excludeParentInsets) {
                parentMetrics.bounds - parentMetrics.insets
            } else {
                parentMetrics.bounds
            }
            // Aligning a zero-size box inside the parent size yields the anchor point itself,
            // relative to the parent's top-left corner.
            val anchorPoint = anchor.align(
                IntSize.Zero,
                parentBounds.size.roundToIntSize(),
                LayoutDirection.Ltr
            )

            // Parent bounds are in dp but the anchor is built as whole units, so the parent origin
            // is rounded to match; a fractional origin such as 10.6 becomes 11, shifting the child
            // by under one dp.
            val anchorX = anchorPoint.x + parentBounds.left.value.roundToInt()
            val anchorY = anchorPoint.y + parentBounds.top.value.roundToInt()
            val intSize = size.roundToIntSize()
            // The target area extends by the window size on every side of the anchor point.
            val targetArea = IntRect(
                left = anchorX - intSize.width,
                top = anchorY - intSize.height,
                right = anchorX + intSize.width,
                bottom = anchorY + intSize.height
            )
            // With a target area twice the window size, alignment spans offsets 0 to the window
            // size. Center puts the window's middle on the anchor; for a 200x100 window at anchor
            // (500, 300) the area is 300..700 by 200..400 and the top-left lands at (400, 250).
            val offsetInWindow = alignment.align(
                intSize,
                targetArea.size,
                LayoutDirection.Ltr
            )
            val childOffset = DpOffset(
                (targetArea.left + offsetInWindow.x).dp,
                (targetArea.top + offsetInWindow.y).dp
            )
            // The caller's offset is added after alignment, so it moves the result in dp without
            // changing the anchor or alignment.
            childOffset + offset
        }
    }
}
