package it.selvitro.ncc.shell

/** Entry della shell: la route + una `key` indipendente dal payload della route. */
data class NccEntry(
    val key: String,
    val route: NccRoute,
)
