/*
 * Pairs each social provider's wire identifier with its display label.
 */
package it.selvitro.core.auth

enum class SocialProvider(val raw: String, val label: String) {
    Apple("apple", "Apple"),
    Google("google", "Google"),
}
