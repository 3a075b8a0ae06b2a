package it.selvitro.core.design.v2
