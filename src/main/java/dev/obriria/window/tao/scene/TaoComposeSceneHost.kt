package dev.obriria.window.tao.scene

private const val NATIVE_POINTER_PRESS = 1
/**
 * Window size, in UTF-16 code units, for IME document text.
 */
private const val IME_DOCUMENT_WINDOW_UTF16 = 128
