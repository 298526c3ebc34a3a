package com.weltevik.money

/** The envelope as seen by the app: ok (typed data), unauthorized, or a classified failure. */
sealed class ApiResult {
    /** Successful response with its decoded data. */
    data class Ok(val data: ApiData) : ApiResult()

    /** The request was not authorized. */
    object Unauthorized : ApiResult()

    /** A failed request. [code] is machine-readable, [message] for humans. */
    data class Failed(val message: String, val code: String) : ApiResult()
}
