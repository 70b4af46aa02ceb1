/*
 * The six-digit code field as the sign-in code step drives it: only digits, at most six, handed
 * to the submit hook once, refused input while the verdict is pending, and a refused code cleared
 * for another try.
 */
package com.selbenor.android.ui

import com.selbenor.android.ui.morphotp.OtpEngine
import com.selbenor.android.ui.morphotp.Phase
import org.junit.Assert.assertEquals
import org.junit.Test

class ProOtpEngineTest {
    private fun OtpEngine.run(seconds: Double) = repeat((seconds / 0.016).toInt()) { step(0.016, false) }

    @Test fun digitsOnlyUpToSixAreSubmittedOnceAndARefusalClearsTheField() {
        val submitted = mutableListOf<String>()
        val engine = OtpEngine("000000").apply { submit = { submitted += it } }

        engine.type("12-34 5a67")
        assertEquals("123456", engine.value)
        engine.run(0.4)
        assertEquals(listOf("123456"), submitted)

        engine.type("9")
        assertEquals("123456", engine.value)

        engine.complete(false)
        assertEquals(Phase.Error, engine.phase)
        engine.run(1.5)
        assertEquals(Phase.Idle, engine.phase)
        assertEquals("", engine.value)

        engine.type("654321")
        engine.run(0.4)
        engine.complete(true)
        assertEquals(Phase.Success, engine.phase)
        assertEquals(listOf("123456", "654321"), submitted)
    }
}
