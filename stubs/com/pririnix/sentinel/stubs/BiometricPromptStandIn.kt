// Stands in for the device's biometric sensor and lock screen behind the platform BiometricPrompt
// (android.hardware.biometrics), which Robolectric does not have: every authenticate() is answered as a
// successful biometric check, delivered on the caller's executor as the platform does once the user
// touches the sensor. Loaded by RunApp through @Config(shadows = ...).
package com.pririnix.sentinel.stubs

import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.concurrent.Executor

@Implements(value = BiometricPrompt::class, minSdk = Build.VERSION_CODES.P)
class BiometricPromptStandIn {
    @Implementation
    protected fun authenticate(cancel: CancellationSignal, executor: Executor, callback: BiometricPrompt.AuthenticationCallback) {
        val result = BiometricPrompt.AuthenticationResult(null, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)
        executor.execute { callback.onAuthenticationSucceeded(result) }
    }
}
