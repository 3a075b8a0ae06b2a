package it.selvitro.ncc.ui

import it.selvitro.core.model.ServiceCard

/** Per-row key for the lazy list. */
class BookingsItemKey(
    private val key: (ServiceCard) -> Any,
    private val items: List<ServiceCard>,
) : (Int) -> Any {
    /**
     * Index must be within items; an out-of-range index throws. Keys must be unique across the
     * list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
