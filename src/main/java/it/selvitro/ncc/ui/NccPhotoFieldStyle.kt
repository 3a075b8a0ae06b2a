package it.selvitro.ncc.ui

/** Layout variants of the photo field: [Field] and [Row]. */
enum class NccPhotoFieldStyle { Field, Row }
