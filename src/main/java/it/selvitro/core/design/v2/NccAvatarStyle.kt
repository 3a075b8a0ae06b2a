/*
 * Names the two avatar styles, Navy and Soft, as an enum.
 */
package it.selvitro.core.design.v2

enum class NccAvatarStyle { Navy, Soft }
