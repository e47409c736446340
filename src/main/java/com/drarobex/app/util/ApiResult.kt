package com.drarobex.app.util

import com.drarobex.app.data.dto.ErrorEnvelope
import com.squareup.moshi.JsonAdapter
import retrofit2.HttpException
import java.io.IOException

sealed class ApiResult<out T> {
    data class Success<T>(val data: T) : ApiResult<T>()

    data class Error(val code: Int, val message: String) : ApiResult<Nothing>()

    data class NetworkError(val cause: IOException) : ApiResult<Nothing>()
}

suspend fun <T> safeCall(errorAdapter: JsonAdapter<ErrorEnvelope>, call: suspend () -> T): ApiResult<T> =
    try {
        ApiResult.Success(call())
    } catch (e: HttpException) {
        val body = e.response()?.errorBody()?.string()
        val envelope = body?.let { runCatching { errorAdapter.fromJson(it) }.getOrNull() }
        ApiResult.Error(e.code(), envelope?.error ?: "Error ${e.code()}")
    } catch (e: IOException) {
        ApiResult.NetworkError(e)
    }
