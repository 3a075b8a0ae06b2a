package it.selvitro.core.design.v2

/**
 * Container width intent for a screen: the token names the *reason* for the
 * width cap instead of an ad-hoc width per screen.
 */
enum class NccPageWidth {
    /**
     * Order is not compared anywhere shown; entries can be reordered freely.
     */
    Page,
    Reading,
    Form,
    Full,
}
