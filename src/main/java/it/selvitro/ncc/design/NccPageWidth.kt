package it.selvitro.ncc.design

/**
 * Larghezza del contenuto della pagina.
 */
enum class NccPageWidth {
    /**
     * Each constant picks a content width for the page; the mapping to sizes is outside this enum.
     */
    Page,
    Reading,
    Form,
    Full,
}
