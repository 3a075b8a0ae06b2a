package it.selvitro.ncc.design

// Suspend action that does nothing.
internal suspend fun nccKitCatalogNoOp() {
}
