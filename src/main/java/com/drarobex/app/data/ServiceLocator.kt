package com.drarobex.app.data

import android.content.Context

import coil.ImageLoader

import com.drarobex.app.BuildConfig

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.drarobex.app.data.dto.ErrorEnvelope
import com.drarobex.app.data.dto.RefreshRequest

import kotlinx.coroutines.runBlocking

import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import java.io.IOException

/**
 * Manual dependency wiring — no DI framework. Call ServiceLocator.init() before use.
 */
object ServiceLocator {
    private lateinit var appContext: Context

    val tokenStore: TokenStore by lazy { TokenStore(appContext) }

    val prefs: LocalPrefs by lazy { LocalPrefs(appContext) }

    private val moshi: Moshi by lazy {
        Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
    }

    val errorAdapter: JsonAdapter<ErrorEnvelope> by lazy { moshi.adapter(ErrorEnvelope::class.java) }

    private const val baseUrl = BuildConfig.API_BASE_URL

    // A bare Retrofit client with NO auth/authenticator — used only by the
    // refresh path so a 401 on the refresh call itself can't recursively
    // trigger token refresh (which would dead-lock the Authenticator).
    private val refreshApi: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .client(OkHttpClient())
            .build()
            .create(ApiService::class.java)
    }

    private val authInterceptor = Interceptor { chain ->
        val token = tokenStore.accessToken
        val req: Request = if (token != null) {
            chain.request().newBuilder()
                .header("Authorization", "Bearer $token")
                .build()
        } else {
            chain.request()
        }
        chain.proceed(req)
    }

    private val refreshLock = Any()

    private val authenticator = Authenticator { _, response ->
        // Don't retry forever: if this request was already retried once, give up.
        if (response.responseCount() >= 2) return@Authenticator null

        val usedAccessToken = response.request.header("Authorization")?.removePrefix("Bearer ")

        synchronized(refreshLock) {
            // Another thread may have already refreshed while we were waiting.
            val current = tokenStore.accessToken
            if (current != null && current.isNotBlank() && current != usedAccessToken) {
                return@Authenticator response.request.newBuilder()
                    .header("Authorization", "Bearer $current")
                    .build()
            }

            val refresh = tokenStore.refreshToken ?: return@Authenticator null
            return@Authenticator try {
                val tokens = runBlocking { refreshApi.refresh(RefreshRequest(refresh)) }
                tokenStore.save(tokens.accessToken, tokens.refreshToken)
                response.request.newBuilder()
                    .header("Authorization", "Bearer ${tokens.accessToken}")
                    .build()
            } catch (e: IOException) {
                // A network failure ends this call, not the session.
                throw e
            } catch (e: Exception) {
                // Refresh refused — the session is dead. Clear stored tokens
                // and flag the session as expired.
                tokenStore.clear()
                AuthState.sessionExpired = true
                null
            }
        }
    }

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(authInterceptor)
            .authenticator(authenticator)
            .build()
    }

    val api: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .client(client)
            .build()
            .create(ApiService::class.java)
    }

    val authRepository: AuthRepository by lazy {
        AuthRepository(api, tokenStore, errorAdapter)
    }

    val imageLoader: ImageLoader by lazy {
        ImageLoader.Builder(appContext)
            .okHttpClient(client)
            .build()
    }

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    private fun Response.responseCount(): Int {
        var result = 1
        var r = priorResponse
        while (r != null) {
            result++
            r = r.priorResponse
        }
        return result
    }

    // Joins a server-relative path onto baseUrl.
    fun absoluteUrl(path: String): String = baseUrl.trimEnd('/') + "/" + path.trimStart('/')
}
