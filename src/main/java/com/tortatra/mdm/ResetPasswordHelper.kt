/*
 * Keeps one random token in MdmPrefs, registers it with the DevicePolicyManager, and sends every
 * reset through resetWithToken. resetWithToken needs the token both stored and active. A reset
 * only succeeds after ensureTokenProvisioned has run and the token has been activated; before
 * that, each call returns a failed Result with a reason.
 */
package com.tortatra.mdm

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import java.security.SecureRandom

/** Remote password reset through the device owner's reset-password token. */
object ResetPasswordHelper {

    /**
     * The token is 32 random bytes.
     */
    private const val TOKEN_BYTES = 32

    /**
     * Makes the token once and hands it to the DevicePolicyManager. A token that is not active yet
     * is handed again, and MainActivity is asked to prompt for the credential that activates it.
     */
    fun ensureTokenProvisioned(context: Context, dpm: DevicePolicyManager, admin: ComponentName) {
        val stored = MdmPrefs.getResetPasswordToken(context)
        // A token is created only when none is stored, and it is saved before use, so later syncs
        // reuse the same bytes.
        val token = stored ?: ByteArray(TOKEN_BYTES).also {
            SecureRandom().nextBytes(it)
            MdmPrefs.setResetPasswordToken(context, it)
        }
        // An active stored token is left alone; a new or inactive one is set again.
        if (stored == null || !dpm.isResetPasswordTokenActive(admin)) {
            dpm.setResetPasswordToken(admin, token)
        }
        if (!dpm.isResetPasswordTokenActive(admin)) {
            // The flag is only raised here, never cleared.
            MdmPrefs.setResetTokenNeedsActivation(context, true)
        }
    }

    fun resetPassword(
        context: Context,
        dpm: DevicePolicyManager,
        admin: ComponentName,
        password: String,
        requireEntry: Boolean,
    ): CommandHandlers.Result {
        val flags = if (requireEntry) DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY else 0
        return resetWithToken(context, dpm, admin, password, flags)
    }

    /**
     * An empty password removes the device password.
     */
    fun clearPassword(context: Context, dpm: DevicePolicyManager, admin: ComponentName): CommandHandlers.Result =
        resetWithToken(context, dpm, admin, "", 0)

    /** Clears the password, then disables the keyguard. */
    fun disableDeviceLock(context: Context, dpm: DevicePolicyManager, admin: ComponentName): CommandHandlers.Result {
        val cleared = clearPassword(context, dpm, admin)
        // The keyguard is disabled only after the clear succeeded; a failed clear returns its own
        // reason.
        if (!cleared.success) return cleared
        dpm.setKeyguardDisabled(admin, true)
        return cleared
    }

    private fun resetWithToken(
        context: Context,
        dpm: DevicePolicyManager,
        admin: ComponentName,
        password: String,
        flags: Int,
    ): CommandHandlers.Result {
        val token = MdmPrefs.getResetPasswordToken(context)
            ?: return CommandHandlers.Result(false, "No reset password token")
        // Checked first so an inactive token gives its own reason instead of a bare rejection.
        if (!dpm.isResetPasswordTokenActive(admin)) {
            return CommandHandlers.Result(false, "Reset password token not active")
        }
        return if (dpm.resetPasswordWithToken(admin, password, token, flags)) {
            CommandHandlers.Result(true)
        } else {
            CommandHandlers.Result(false, "Password rejected")
        }
    }
}
