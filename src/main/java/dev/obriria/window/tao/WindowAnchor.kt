package dev.obriria.window.tao

/**
 * Each value names the edges a child surface is anchored to; the two-edge values combine one
 * vertical and one horizontal side, and Center anchors to no edge.
 */
enum class WindowAnchor {
    /** No horizontal or vertical anchoring, sticks to center */
    Center,
    /** Triggers anchor on the top edge or corner */
    Top,
    /** Triggers anchor on the bottom edge or corner */
    Bottom,
    /** Triggers anchor on the left edge or corner */
    Left,
    /** Triggers anchor on the right edge or corner */
    Right,
    /** Triggers anchor on the top and left edges or corner */
    TopLeft,
    /** Triggers anchor on the top and right edges or corner */
    TopRight,
    /** Triggers anchor on the bottom and left edges or corner */
    BottomLeft,
    /** Triggers anchor on the bottom and right edges or corner */
    BottomRight,
}
