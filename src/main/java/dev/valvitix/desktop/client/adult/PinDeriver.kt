/*
 * Contract for turning a PIN and a salt into derived key bytes.
 */
package dev.valvitix.desktop.client.adult

interface PinDeriver { fun derive(pin: CharArray, salt: ByteArray): ByteArray }
