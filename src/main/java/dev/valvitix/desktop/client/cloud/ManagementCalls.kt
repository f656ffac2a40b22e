/*
 * One-method functional interface: operation name plus JSON body in, JSON out.
 */
package dev.valvitix.desktop.client.cloud

import com.google.gson.JsonObject

fun interface ManagementCalls {
    fun call(op: String, body: JsonObject): JsonObject
}
