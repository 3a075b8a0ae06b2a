package it.selvitro.core.design.v2

/**
 * Testi della chat, con i valori italiani di default.
 */
data class NccChatStrings(
    val title: String = "Messaggi",
    val newChat: String = "Nuova conversazione",
    val emptyTitle: String = "Nessuna conversazione",
    val emptyMessage: String = "Inizia dal bottone qui sopra: il destinatario riceve una notifica.",
    val loadErrorTitle: String = "Impossibile caricare",
    val retry: String = "Riprova",
    val closed: String = "Chiusa",
    val closedNotice: String = "Chat chiusa 24 ore dopo la corsa",
    val placeholder: String = "Scrivi un messaggio…",
    val send: String = "Invia",
    val sendFailed: String = "Invio fallito, riprova",
    val back: String = "Indietro",
)
