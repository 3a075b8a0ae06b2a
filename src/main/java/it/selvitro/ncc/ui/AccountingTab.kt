/*
 * Lists the three accounting tabs, each with its display title.
 */
package it.selvitro.ncc.ui

enum class AccountingTab(val title: String) {
    Riepilogo("Riepilogo"),
    Prenotazioni("Prenotazioni"),
    Scadenze("Scadenze")
}
