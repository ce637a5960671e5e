/*
 * Reads the server URL and enrollment token from the provisioning admin extras into MdmPrefs, then
 * runs a sync on a worker thread while three step labels are colored in turn. Success finishes the
 * activity. Failure shows a retry button, wired in onStart, that runs the same enrollment again.
 */
package com.tortatra.mdm

import android.app.admin.DevicePolicyManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/** Applies provisioning admin extras and runs the first enrollment sync. */
class ProvisioningActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_provisioning)

        // Looks up the bundle directly first, then inside the intent's extras; if neither holds
        // it, the stored values stay unchanged.
        val extras = intent.getBundleExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE)
            ?: intent.extras?.getBundle(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE)
        val serverUrl = extras?.getString("server_url")
        val token = extras?.getString("enrollment_token")

        // Only values present in the bundle overwrite stored ones, so a relaunch without extras
        // keeps what was saved earlier.
        if (serverUrl != null) MdmPrefs.setServerUrl(this, serverUrl)
        if (token != null) MdmPrefs.setEnrollmentToken(this, token)

        AgentEventLog.info(this, "Provisioning started")
        setStep(0)
        startEnrollment()
    }

    private fun startEnrollment() {
        findViewById<View>(R.id.retryButton).visibility = View.GONE
        findViewById<TextView>(R.id.statusText).text = getString(R.string.syncing)
        // syncNow is called synchronously and its boolean decides the UI, so it runs on a plain
        // thread. setStep posts its own UI work, so it can be called from here.
        Thread {
            setStep(1)
            val ok = PolicyEngine(this).syncNow()
            runOnUiThread {
                if (ok) {
                    setStep(2)
                    findViewById<TextView>(R.id.statusText).text = getString(R.string.enrolled)
                    AgentEventLog.info(this, "Provisioning completed")
                    finish()
                } else {
                    findViewById<TextView>(R.id.statusText).text = getString(R.string.provisioning_failed)
                    findViewById<View>(R.id.retryButton).visibility = View.VISIBLE
                    AgentEventLog.error(this, "Provisioning failed")
                }
            }
        }.start()
    }

    /**
     * Colors the labels cumulatively: step 1 highlights connect and register and leaves policy
     * gray.
     */
    private fun setStep(step: Int) {
        runOnUiThread {
            val active = ContextCompat.getColor(this, R.color.tortatra_primary)
            val inactive = ContextCompat.getColor(this, android.R.color.darker_gray)
            val stepConnect = findViewById<TextView>(R.id.stepConnect)
            val stepRegister = findViewById<TextView>(R.id.stepRegister)
            val stepPolicy = findViewById<TextView>(R.id.stepPolicy)
            stepConnect.setTextColor(if (step >= 0) active else inactive)
            stepRegister.setTextColor(if (step >= 1) active else inactive)
            stepPolicy.setTextColor(if (step >= 2) active else inactive)
        }
    }

    override fun onStart() {
        super.onStart()
        // The listener is set again on every onStart, replacing the earlier one.
        findViewById<View>(R.id.retryButton)?.setOnClickListener { startEnrollment() }
    }
}
