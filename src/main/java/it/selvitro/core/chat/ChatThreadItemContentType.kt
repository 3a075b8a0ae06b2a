package it.selvitro.core.chat
