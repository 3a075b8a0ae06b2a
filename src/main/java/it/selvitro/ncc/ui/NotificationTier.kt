package it.selvitro.ncc.ui

/**
 * Broad category of a notification.
 */
enum class NotificationTier { Dispatch, Service, Payment, Document, Other }
