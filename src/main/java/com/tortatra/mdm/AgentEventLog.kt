package com.tortatra.mdm

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/** Local event log shown on the Timeline's Events tab, kept in MdmPrefs as JSON. */
object AgentEventLog {
    private const val TAG = "AgentEventLog"
    // The same trim size as the event_log table.
    private const val MAX_ENTRIES = 200

    data class LogEntry(val level: String, val message: String, val time: Long)

    fun info(context: Context, message: String) {
        Log.i(TAG, message)
        add(context, "info", message)
    }

    fun error(context: Context, message: String) {
        Log.e(TAG, message)
        add(context, "error", message)
    }

    /** Newest first. */
    fun entries(context: Context): List<LogEntry> {
        val arr = loadArray(context)
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            LogEntry(o.optString("level"), o.optString("message"), o.optLong("time"))
        }.reversed()
    }

    @Synchronized
    private fun add(context: Context, level: String, message: String) {
        val arr = loadArray(context)
        arr.put(JSONObject().put("level", level).put("message", message).put("time", System.currentTimeMillis()))
        while (arr.length() > MAX_ENTRIES) arr.remove(0)
        MdmPrefs.setActivityLogJson(context, arr.toString())
    }

    // Unset is "", and a corrupt value reads as an empty log, as CommandHistoryStore does.
    private fun loadArray(context: Context): JSONArray =
        try {
            JSONArray(MdmPrefs.getActivityLogJson(context).ifBlank { "[]" })
        } catch (_: Exception) {
            JSONArray()
        }
}
