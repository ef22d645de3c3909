package dev.obriria.window.tao

/** Default gap, in dp. */
private const val DEFAULT_GAP_DP = 12
