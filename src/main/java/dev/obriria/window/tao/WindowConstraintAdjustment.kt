package dev.obriria.window.tao

/**
 * Each flag is independent, so a value can mix flip, slide and resize per axis; with every flag
 * false, as in the defaults, no constraint is applied.
 */
data class WindowConstraintAdjustment(
    /** When set, the child surface will be constrained to the output if it does not fit entirely */
    val flipHorizontal: Boolean = false,

    /** When set, the child surface will be constrained to the output if it does not fit entirely */
    val flipVertical: Boolean = false,

    /** When set, the child surface will be constrained to the output by horizontal sliding */
    val slideHorizontal: Boolean = false,

    /** When set, the child surface will be constrained to the output by vertical sliding */
    val slideVertical: Boolean = false,

    /** When set, the child surface will be constrained to the output by horizontal resizing */
    val resizeHorizontal: Boolean = false,

    /** When set, the child surface will be constrained to the output by vertical resizing */
    val resizeVertical: Boolean = false,
) {
    /**
     * These presets are shared, immutable instances built only through named arguments, so each
     * one sets just the flags it lists. Use copy() to derive a variant, for example
     * Slide.copy(resizeVertical = true), which leaves the preset itself unchanged.
     */
    companion object {
        /** Don't constrain the surface */
        val None = WindowConstraintAdjustment()

        /** Constrains the surface by sliding to fit the output */
        val Slide = WindowConstraintAdjustment(
            slideHorizontal = true,
            slideVertical = true,
        )

        /** Constrains the surface by flipping the fit to the output */
        val Flip = WindowConstraintAdjustment(
            flipHorizontal = true,
            flipVertical = true,
        )

        /** Constrains the surface by flipping the fit to the output, then sliding to fit any overhanging edges */
        val FlipAndSlide = WindowConstraintAdjustment(
            flipHorizontal = true,
            flipVertical = true,
            slideHorizontal = true,
            slideVertical = true,
        )

        /** Constrains the surface by flipping, sliding and resizing to fit on the output */
        val All = WindowConstraintAdjustment(
            flipHorizontal = true,
            flipVertical = true,
            slideHorizontal = true,
            slideVertical = true,
            resizeHorizontal = true,
            resizeVertical = true,
        )
    }
}
