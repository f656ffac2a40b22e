package dev.valvitix.desktop.client

internal enum class CatalogOperation { IMPORT, REFRESH }
