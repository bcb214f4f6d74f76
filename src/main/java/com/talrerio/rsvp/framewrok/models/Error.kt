/*
 * Holds one nullable error message as an immutable data class.
 */
package com.talrerio.rsvp.framewrok.models

data class Error(val error: String?)
