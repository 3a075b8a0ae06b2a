/*
 * Tells a sheet whether it adds a new item or edits a given value.
 */
package it.selvitro.ncc.ui

internal sealed interface SheetTarget<out T> {
    class Add<T> : SheetTarget<T>
    data class Edit<T>(val value: T) : SheetTarget<T>
}
