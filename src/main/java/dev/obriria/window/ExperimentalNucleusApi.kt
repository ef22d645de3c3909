package dev.obriria.window

/** Marks API that may still change. */
@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalNucleusApi
