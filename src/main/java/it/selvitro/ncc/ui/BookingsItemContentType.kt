/*
 * Adapts a per-card content-type function into an index-based lookup for the lazy list.
 */
package it.selvitro.ncc.ui

import it.selvitro.core.model.ServiceCard

/** Content-type tag for LazyColumn item reuse. */
class BookingsItemContentType(
    private val contentType: (ServiceCard) -> Any?,
    private val items: List<ServiceCard>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
