/*
 * Turns a scanned enrollment string into a server URL and token by trying three formats in a fixed
 * order: a pipe-separated pair, a bare UUID-style token paired with a default server, then a JSON
 * object holding a provisioning extras bundle. parse returns a ParseResult with exactly one of
 * credentials or error set. Every accepted server URL passes through normalizeUrl, so trailing
 * slashes never reach the caller.
 */
package com.tortatra.mdm

import org.json.JSONObject

/**
 * Parses enrollment QR / payload JSON into server base URL + enrollment token.
 *
 * Supported shapes:
 * - `server_url|enrollment_token` (simple manual QR)
 * - Provisioning admin extras bundle: `{ "server_url": "...", "enrollment_token": "..." }`
 * - Bare enrollment UUID (uses [defaultServer])
 */
object EnrollmentQrParser {

    data class Credentials(
        val serverUrl: String,
        val token: String,
    )

    data class ParseResult(
        val credentials: Credentials?,
        val error: String?,
    )

    /**
     * Matches the whole string as 8-4-4-4-12 hex groups in either case, so a token with any
     * surrounding text is rejected.
     */
    private val TOKEN_REGEX = Regex(
        """^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$""",
        RegexOption.IGNORE_CASE,
    )

    private val EXTRAS_KEYS = listOf(
        "android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE",
        "PROVISIONING_ADMIN_EXTRAS_BUNDLE",
    )

    internal fun normalizeUrl(url: String): String {
        // Strip every trailing slash
        var s = url.trim()
        /**
         * Removes all trailing slashes, e.g. "host/api//" becomes "host/api".
         */
        while (s.endsWith("/")) s = s.dropLast(1)
        return s
    }

    fun parse(raw: String, defaultServer: String = "https://mdm-server.example"): ParseResult {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) {
            return ParseResult(null, "Empty QR code")
        }

        if (trimmed.contains("|")) {
            // Splits only at the first pipe, so "a|b|c" gives server "a" and token "b|c".
            val parts = trimmed.split("|", limit = 2)
            val server = parts.getOrNull(0)?.trim().orEmpty()
            val token = parts.getOrNull(1)?.trim().orEmpty()
            // If either side is blank, parsing falls through to the later formats instead of
            // failing here.
            if (server.isNotBlank() && token.isNotBlank()) {
                return ParseResult(Credentials(normalizeUrl(server), token), null)
            }
        }

        if (TOKEN_REGEX.matches(trimmed)) {
            // A blank defaultServer is replaced by the built-in fallback before normalizing.
            val server = normalizeUrl(defaultServer.ifBlank { "https://mdm-server.example" })
            return ParseResult(Credentials(server, trimmed), null)
        }

        try {
            // Non-JSON input makes the constructor throw, which the catch below turns into the
            // unrecognized error.
            val root = JSONObject(trimmed)
            for (key in EXTRAS_KEYS) {
                // Keys are tried in list order; a missing or non-object value, or a bundle lacking
                // either field, moves on to the next key.
                val extras = root.optJSONObject(key) ?: continue
                val server = extras.optString("server_url", "").trim()
                val token = extras.optString("enrollment_token", "").trim()
                if (server.isNotBlank() && token.isNotBlank()) {
                    return ParseResult(Credentials(normalizeUrl(server), token), null)
                }
            }
        } catch (_: Exception) {
            // Not JSON — fall through
        }

        return ParseResult(
            null,
            "Unrecognized enrollment QR — use /admin/enrollment QR or enter token manually",
        )
    }
}
