package com.tortatra.mdm

import android.app.admin.DeviceAdminReceiver

/** The agent's device admin component; device-owner provisioning names it. */
class AdminReceiver : DeviceAdminReceiver()
