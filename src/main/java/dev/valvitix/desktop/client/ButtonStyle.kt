package dev.valvitix.desktop.client

internal enum class ButtonStyle { NORMAL, QUIET, PRIMARY, TAB, SECTION, ICON }
