package it.selvitro.ncc.ui

// Night hours: before 06:00 or from 22:00 on.
private fun isNotturna(hour: Int): Boolean = hour < 6 || hour >= 22
