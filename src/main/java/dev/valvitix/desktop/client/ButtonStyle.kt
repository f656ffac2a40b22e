/*
 * Lists six button styles as plain constants with no attached behavior.
 */
package dev.valvitix.desktop.client

enum class ButtonStyle { NORMAL, QUIET, PRIMARY, TAB, SECTION, ICON }
