package dev.valvitix.core.security

/** The parsed result of one pin-sync reconcile; [complete] marks a full snapshot. */
class ListPinSyncReport(
    val items: List<ListPinSyncItem>,
    val complete: Boolean,
)
