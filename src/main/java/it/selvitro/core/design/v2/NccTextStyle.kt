package it.selvitro.core.design.v2

/**
 * Semantic type-scale roles: call sites pick a role, never a px size.
 */
enum class NccTextStyle {
    /**
     * Roles are sizes by intent; AmountXL, AmountL and AmountM pair with money screens
     * specifically.
     */
    LargeTitle, // screen title
    PushTitle, // pushed-detail title
    Kicker, // section kicker / group label
    Section, // section heading
    CardLabel, // card label
    CardTitle, // card title
    RowTitle, // row title
    Body, // lead text
    Meta, // microcopy
    Caption, // footnote
    Pill, // status pill / chip copy
    AmountXL, // hero money
    AmountL, // card money
    AmountM, // session head money
    Button, // action copy
}
