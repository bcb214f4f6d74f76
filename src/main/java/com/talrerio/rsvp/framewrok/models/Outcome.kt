/*
 * Wraps a result as one of three states: in progress, success with data, or failure with a
 * nullable message. The companion factories return the base type.
 */
package com.talrerio.rsvp.framewrok.models

sealed class Outcome<out T> {
    companion object {
        fun <T> loading(isLoading: Boolean): Outcome<T> {
            return Progress(isLoading)
        }

        fun <T> success(data: T): Outcome<T> {
            return Success(data)
        }

        fun <T> failure(error: String?): Outcome<T> {
            return Failure(error)
        }
    }

    /**
     * Progress and Success hold var fields, so their values can change after creation.
     */
    data class Progress<out T>(var loading: Boolean) : Outcome<T>()
    data class Success<T>(var data: T): Outcome<T>()
    data class Failure<out T>(val error: String?) : Outcome<T>()
}
