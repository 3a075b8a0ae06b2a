package it.selvitro.ncc.design

/**
 * How an [NccAvatar] fills: solid navy, neutral soft, or danger.
 */
enum class NccAvatarStyle { Navy, Soft, Danger }
