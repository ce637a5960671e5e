/*
 * Robolectric start-up test on a 360dp-wide phone configuration: with singletons reset and nothing
 * enrolled, MainActivity shows setup, and Enroll now stays disabled until the Enrollment Token
 * field holds text.
 */
package com.tortatra.mdm

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-hdpi")
class AppStartTest {
    @Before fun setUp() = resetSingletons()

    @Test
    fun notEnrolled_showsSetupWithEnrollButton_disabledWhileTokenBlank() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idle(500)
        waitForText("Enroll now")
        assertFalse(isEnabled("Enroll now"))
        type("Enrollment Token", "abc")
        assertTrue(isEnabled("Enroll now"))
    }
}
