/*
 * Checks that EnrollmentQrParser reads a URL|token pair, a bare UUID paired with the given default
 * server, and a provisioning JSON bundle, and that any other text gives no credentials but a
 * non-blank error.
 */
package com.tortatra.mdm

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class EnrollmentQrParserTest {
    @Test
    fun parsesEachShape_andRejectsTheRest() {
        // The split is at the first pipe: spaces and trailing slashes are trimmed, and the token
        // keeps its own pipe.
        val pipe = EnrollmentQrParser.parse(" https://mdm.school/// | tok|en ").credentials!!
        assertEquals(EnrollmentQrParser.Credentials("https://mdm.school", "tok|en"), pipe)

        val uuid = "0F8FAD5B-D9CB-469F-A165-70867728950E"
        assertEquals(EnrollmentQrParser.Credentials("http://stub:8080", uuid), EnrollmentQrParser.parse(uuid, "http://stub:8080/").credentials)

        val json = """{"PROVISIONING_ADMIN_EXTRAS_BUNDLE":{"server_url":"https://a/","enrollment_token":"t1"}}"""
        assertEquals(EnrollmentQrParser.Credentials("https://a", "t1"), EnrollmentQrParser.parse(json).credentials)

        for (bad in listOf("", "|token", "not-a-uuid", """{"server_url":"x"}""")) {
            val r = EnrollmentQrParser.parse(bad)
            assertNull(r.credentials)
            assertEquals(bad, true, r.error!!.isNotBlank())
        }
    }
}
