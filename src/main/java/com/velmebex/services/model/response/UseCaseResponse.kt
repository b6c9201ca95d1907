/*
 * Wraps a use-case outcome: Success holds nullable data, Failure an exception, and FailureMessage
 * a non-null value of its type parameter.
 */
package com.velmebex.services.model.response

sealed class UseCaseResponse<out T> {
    open class Success<out T>(val data: T?) : UseCaseResponse<T>()
    open class Failure(val exception: Exception) : UseCaseResponse<Nothing>()
    open class FailureMessage<T : Any>(val data: T) : UseCaseResponse<T>()
}
