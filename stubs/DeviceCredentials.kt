/*
 * Stand-in for the device's Credential Manager service (not a credential provider): a Robolectric
 * shadow of android.credentials.CredentialManager, set for every test in robolectric.properties.
 * Like a device with no Google account and no provider, it refuses each request with "no
 * credential", so Google sign-in reaches its call and reports the host's refusal.
 */
package com.selbenor.android.stubs

import android.content.Context
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(CredentialManager::class)
class DeviceCredentials {
    @Implementation
    protected fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) = executor.execute { callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no credential on this device")) }
}
