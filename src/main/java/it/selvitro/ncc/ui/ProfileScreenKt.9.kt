package it.selvitro.ncc.ui
