/*
 * Two statistics periods, each carrying its lowercase query string.
 */
package it.selvitro.ncc.ui

enum class StatsPeriod(val query: String) {
    Week("week"),
    Month("month"),
}
