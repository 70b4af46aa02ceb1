/*
 * Obtains a Google ID token through Credential Manager, using the Sign in with Google option bound
 * to the caller's nonce. If the user cancels, it returns null. A failed request, an unexpected
 * credential type or an unparseable token each become a BillingFailure with a user-facing message.
 */
package com.selbenor.android.ui

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import com.selbenor.android.billing.BillingFailure

/**
 * The server client ID that the requested ID token is issued for.
 */
private const val serverClientId = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com"

/** Runs the Google account picker; returns null when the user cancels. */
internal suspend fun googleIdToken(context: Context, nonce: String): String? {
    val credential = try {
        CredentialManager.create(context).getCredential(
            context,
            GetCredentialRequest.Builder()
                .addCredentialOption(
                    GetSignInWithGoogleOption.Builder(serverClientId).setNonce(nonce).build()
                )
                .build()
        ).credential
    } catch (_: GetCredentialCancellationException) {
        // Cancellation is caught before the broader GetCredentialException, so dismissing the
        // picker is not reported as an error.
        return null
    } catch (_: GetCredentialException) {
        throw BillingFailure("暂时无法调起 Google 登录，请检查 Google Play 服务")
    }
    // Anything other than a CustomCredential of the Google ID token type is rejected with the same
    // message.
    val googleCredential = credential as? CustomCredential
        ?: throw BillingFailure("Google 授权无效，请重新授权")
    if (googleCredential.type !=
        GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
        throw BillingFailure("Google 授权无效，请重新授权")
    }
    return try {
        GoogleIdTokenCredential.createFrom(googleCredential.data).idToken
    } catch (_: GoogleIdTokenParsingException) {
        throw BillingFailure("Google 授权无效，请重新授权")
    }
}
