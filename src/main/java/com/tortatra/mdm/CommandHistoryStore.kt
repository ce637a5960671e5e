/*
 * Keeps a local history of commands as a JSON array string in MdmPrefs, capped at MAX_ENTRIES,
 * with one record per command id holding status, reason and timestamp. recordPending and
 * recordResult each load the whole array, change it in memory and write all of it back through
 * save. entries reads the same array and returns it newest-first.
 */
package com.tortatra.mdm

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Local audit trail of executed commands (survives reboot). */
object CommandHistoryStore {
    // Upper bound on the number of stored entries.
    private const val MAX_ENTRIES = 100

    /**
     * Stores the command as pending; if its id is already present, that record is replaced in
     * place and keeps its position.
     */
    fun recordPending(context: Context, cmd: ApiClient.Command) {
        val arr = loadArray(context)
        val entry = JSONObject()
            .put("id", cmd.id)
            .put("command", cmd.command)
            .put("status", "pending")
            .put("reason", "")
            .put("timestamp", System.currentTimeMillis())
        upsert(arr, entry)
        save(context, arr)
    }

    fun recordResult(context: Context, commandId: String, success: Boolean, reason: String?) {
        val arr = loadArray(context)
        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            // A matching record is updated in place, so its original command name is kept; only
            // status, reason and timestamp change.
            if (obj.optString("id") == commandId) {
                obj.put("status", if (success) "completed" else "failed")
                obj.put("reason", reason ?: "")
                obj.put("timestamp", System.currentTimeMillis())
                // obj is still inside arr, so saving arr persists the edit; the array length is
                // unchanged, so no trimming is needed.
                save(context, arr)
                return
            }
        }
        // A result for an id with no record, for example one trimmed away, is added with command
        // "unknown".
        val entry = JSONObject()
            .put("id", commandId)
            .put("command", "unknown")
            .put("status", if (success) "completed" else "failed")
            .put("reason", reason ?: "")
            .put("timestamp", System.currentTimeMillis())
        upsert(arr, entry)
        save(context, arr)
    }

    fun entries(context: Context): List<CommandEntry> {
        val arr = loadArray(context)
        val out = mutableListOf<CommandEntry>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            out.add(
                CommandEntry(
                    id = o.optString("id"),
                    command = o.optString("command"),
                    status = o.optString("status"),
                    reason = o.optString("reason"),
                    timestamp = o.optLong("timestamp"),
                )
            )
        }
        // New records are appended at the end, so reversing gives most recently inserted first; an
        // updated record keeps its slot rather than moving by its new timestamp.
        return out.reversed()
    }

    private fun loadArray(context: Context): JSONArray =
        try {
            // A blank stored value reads as an empty array, and unparsable JSON is also replaced
            // by an empty array, which the next save writes over.
            JSONArray(MdmPrefs.getCommandHistoryJson(context).ifBlank { "[]" })
        } catch (_: Exception) {
            JSONArray()
        }

    private fun upsert(arr: JSONArray, entry: JSONObject) {
        val id = entry.optString("id")
        for (i in 0 until arr.length()) {
            if (arr.getJSONObject(i).optString("id") == id) {
                arr.put(i, entry)
                return
            }
        }
        // Trimming runs only after an append: with 100 records, adding a 101st removes index 0
        // once, leaving 100.
        arr.put(entry)
        // Drop oldest entries when over the cap.
        while (arr.length() > MAX_ENTRIES) {
            arr.remove(0)
        }
    }

    private fun save(context: Context, arr: JSONArray) {
        MdmPrefs.setCommandHistoryJson(context, arr.toString())
    }

    data class CommandEntry(
        val id: String,
        val command: String,
        val status: String,
        val reason: String,
        val timestamp: Long,
    )
}
