/*
 * Windows host stand-in: a shadow of JNA's StdCall marker, put ahead of the JNA jar on the
 * stand-in launcher's classpath only. JNA's own extends AltCallingConvention, which Linux x86-64
 * cannot call ("Unrecognized calling convention: 63"); without it, StdCallLibrary interfaces use
 * the C convention, the one the stand-in library is built with.
 */
package com.sun.jna.win32;

public interface StdCall {
}
