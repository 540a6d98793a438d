/*
 * Validation outcome: Valid, or Invalid carrying an error code and its text.
 */
package com.belrevia.bto.lib.protocol.validation

sealed class ValidationResult {

    object Valid : ValidationResult()

    data class Invalid(val code: Int, val message: String) : ValidationResult()
}
