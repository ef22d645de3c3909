package dev.obriria.window.tao.scene

private const val NATIVE_POINTER_PRESS = 1

private const val NATIVE_SECONDARY_BUTTON = 2

private const val NATIVE_MIDDLE_BUTTON = 3

private const val WIN32_LBUTTON_BIT = 1

private const val WIN32_RBUTTON_BIT = 2

private const val WIN32_MBUTTON_BIT = 4

/**
 * 500,000,000 ns, which is 0.5 s, for overlay echo matching, with 2 px of position slack.
 */
private const val OVERLAY_ECHO_WINDOW_NANOS = 500_000_000L

private const val OVERLAY_ECHO_SLACK_PX = 2.0f
