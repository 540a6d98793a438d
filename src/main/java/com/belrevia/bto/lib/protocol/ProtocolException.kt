/*
 * Exception that carries a numeric protocol code beside its message, open for subclasses.
 */
package com.belrevia.bto.lib.protocol

open class ProtocolException(val code: Int, message: String) : Exception(message)
