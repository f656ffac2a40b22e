package dev.valvitix.desktop.client.vpn

import com.google.gson.JsonObject

/** A successful HTTP reply is not enough: the reply must report the session as active. */
fun heartbeatConfirmed(reply: JsonObject): Boolean =
    reply["active"]?.let { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean && it.asBoolean } == true
