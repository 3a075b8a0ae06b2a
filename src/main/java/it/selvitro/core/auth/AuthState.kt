/*
 * Two-value login status: either signed out or signed in.
 */
package it.selvitro.core.auth

enum class AuthState { LoggedOut, LoggedIn }
