package it.selvitro.core.design.v2

/**
 * Notice / inline-alert tone.
 */
enum class NccNoticeTone {
    /**
     * Order is not compared anywhere shown; entries can be reordered freely.
     */
    Info,
    Amber,
    Danger,
    Ok,
}
