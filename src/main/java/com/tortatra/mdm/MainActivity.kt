/*
 * Hosts the agent's Compose UI and wires the startup work around it. It stores any server URL and
 * enrollment token passed in the launch intent, creates the shared view model, and listens for a
 * private broadcast that ends lock-task mode. Every resume refreshes state, syncs if stale, and
 * may lead the user through activating the password-reset token. Activation first tries silent
 * provisioning, then falls back to a device-credential confirmation screen whose result the
 * registered launcher handles. The receiver registered in onCreate is unregistered in onDestroy.
 */
package com.tortatra.mdm

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.ViewModelProvider
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import com.tortatra.mdm.ui.compose.AgentApp
import com.tortatra.mdm.ui.theme.TortatraAgentTheme
import com.tortatra.mdm.ui.viewmodel.AgentViewModel

class MainActivity : ComponentActivity() {

    private lateinit var viewModel: AgentViewModel
    private var exitKioskReceiver: BroadcastReceiver? = null
    /**
     * Stops the credential prompt from reopening on each resume; it is reset to false only when
     * launching fails.
     */
    private var activationPromptShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        installSplashScreen()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        PermissionHelper.requestNotificationPermissionIfNeeded(this)
        // Runs before the view model and the scheduler below are created, so prefs already hold
        // any URL and token from the intent.
        applyIntentExtras()

        val factory = ViewModelProvider.AndroidViewModelFactory.getInstance(application)
        viewModel = ViewModelProvider(this, factory)[AgentViewModel::class.java]

        // Any exception from stopLockTask is ignored, so a stray broadcast cannot crash the
        // activity.
        exitKioskReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                try {
                    stopLockTask()
                } catch (_: Exception) {
                }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                exitKioskReceiver,
                IntentFilter(KioskExitHelper.ACTION_EXIT_KIOSK),
                Context.RECEIVER_NOT_EXPORTED,
            )
        } else {
            // Before API 33 this guards the receiver with the app's own signature permission.
            ContextCompat.registerReceiver(
                this,
                exitKioskReceiver,
                IntentFilter(KioskExitHelper.ACTION_EXIT_KIOSK),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
        }

        setContent {
            TortatraAgentTheme {
                AgentApp(viewModel = viewModel)
            }
        }

        // Also called from the application class, so scheduling is requested again on every
        // activity creation.
        AgentSyncScheduler.ensureStarted(this)

        // An auto_sync extra of true starts a sync at once; when the extra is absent it defaults
        // to false.
        if (intent.getBooleanExtra("auto_sync", false)) {
            viewModel.sync()
        }
    }

    private fun applyIntentExtras() {
        intent.getStringExtra("server_url")?.let { MdmPrefs.setServerUrl(this, it) }
        intent.getStringExtra("enrollment_token")?.let { MdmPrefs.setEnrollmentToken(this, it) }
    }

    override fun onResume() {
        super.onResume()
        // Each resume reloads the displayed state and syncs only when the view model judges the
        // last sync stale.
        viewModel.refresh()
        viewModel.syncIfStale()
        maybePromptTokenActivation()
    }

    private fun maybePromptTokenActivation() {
        // Returns early unless an activation is still pending, no prompt is already open, and this
        // app is the device owner.
        if (activationPromptShown) return
        if (!MdmPrefs.getResetTokenNeedsActivation(this)) return

        val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = ComponentName(this, AdminReceiver::class.java)
        if (!dpm.isDeviceOwnerApp(packageName)) return

        // Try silent provisioning first
        ResetPasswordHelper.ensureTokenProvisioned(this, dpm, admin)
        // If silent provisioning activated the token, the pending flag is cleared and no prompt is
        // needed.
        if (dpm.isResetPasswordTokenActive(admin)) {
            MdmPrefs.setResetTokenNeedsActivation(this, false)
            return
        }

        val keyguard = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        val confirmIntent = keyguard.createConfirmDeviceCredentialIntent(
            "Enable remote password reset",
            "Confirm your device credentials so Tortatra MDM can reset the lock screen remotely.",
        )
        // A null intent means no secure lock screen is set; provisioning is tried once more and
        // the flag is cleared without checking activation.
        if (confirmIntent == null) {
            ResetPasswordHelper.ensureTokenProvisioned(this, dpm, admin)
            MdmPrefs.setResetTokenNeedsActivation(this, false)
            return
        }

        // Set before launching so a resume during the launch cannot open a second prompt.
        activationPromptShown = true
        try {
            confirmCredentialLauncher.launch(confirmIntent)
        } catch (e: Exception) {
            Log.w(TAG, "Could not launch credential confirmation: ${e.message}")
            activationPromptShown = false
        }
    }

    /**
     * Created as a property initializer so it is registered before the activity starts. Only
     * RESULT_OK is acted on; a cancel leaves the pending flag set.
     */
    private val confirmCredentialLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            val admin = ComponentName(this, AdminReceiver::class.java)
            if (dpm.isResetPasswordTokenActive(admin)) {
                MdmPrefs.setResetTokenNeedsActivation(this, false)
                Log.i(TAG, "Reset password token activated after credential confirmation")
            } else {
                // When confirmation alone did not activate the token, provisioning is retried and
                // the flag is cleared only if that succeeds.
                ResetPasswordHelper.ensureTokenProvisioned(this, dpm, admin)
                if (dpm.isResetPasswordTokenActive(admin)) {
                    MdmPrefs.setResetTokenNeedsActivation(this, false)
                }
            }
        }
    }

    override fun onDestroy() {
        // Matches the registration in onCreate.
        exitKioskReceiver?.let { unregisterReceiver(it) }
        super.onDestroy()
    }

    companion object {
        private const val TAG = "MainActivity"
    }
}
