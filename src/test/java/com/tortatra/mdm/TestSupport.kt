/*
 * Shared helpers for the Robolectric tests. They give access to the Application and device-policy
 * objects, pump the looper, reset singletons, and start and call the stub server. A small Compose
 * driver searches every window's semantics tree by text, then clicks or types through semantics
 * actions. Each helper that changes the UI ends with idle, so the next lookup sees the updated
 * tree.
 */
package com.tortatra.mdm

import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import com.tortatra.mdm.data.AgentDatabase
import com.tortatra.mdm.stub.StubServer
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * This is the one token in the set that startStub gives the stub to accept.
 */
const val TOKEN = "good-token"

/**
 * These are getters, not stored values: each call returns the current test's Application, which
 * Robolectric replaces for every test.
 */
val app: Application get() = RuntimeEnvironment.getApplication()
val dpm: DevicePolicyManager get() = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
val admin: ComponentName get() = ComponentName(app, AdminReceiver::class.java)

/** Runs the main looper, then lays out Compose as a drawn frame would (Robolectric draws none). */
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
fun idle(ms: Long = 100) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    // Each window's Compose root is measured and laid out, so its semantics tree matches the
    // current state.
    WindowManagerGlobal.getInstance().windowViews.mapNotNull { composeRoot(it) }.forEach { it.measureAndLayoutForTest() }
}

/** Runs the main looper until cond holds (background syncs post their results there). */
fun waitUntil(timeoutMs: Long = 20_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    // Each round pumps 50 ms of main-looper time and sleeps 20 ms of real time, so background
    // threads can progress. The deadline uses the wall clock, so a condition that never holds
    // throws after 20 s by default.
    while (!cond()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
        idle(50)
        Thread.sleep(20)
    }
}

fun makeDeviceOwner() = shadowOf(dpm).setDeviceOwner(admin)

/**
 * Robolectric makes a new Application per test, where Android has one per process: singletons
 * that hold the first one (the database, the ViewModel factory) are dropped before each test.
 * Compose's UI dispatcher is one per JVM: a frame it scheduled when the last test ended was
 * dropped with Robolectric's queues, so its "scheduled" flags are cleared too.
 */
fun resetSingletons() {
    val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
        AndroidUiDispatcher::class.java.getDeclaredField(flag).apply { isAccessible = true }.set(ui, false)
    }
    AgentDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
}

val StubServer.url get() = "http://127.0.0.1:$port"

fun startStub(broker: String? = null): StubServer = StubServer(0, setOf(TOKEN), broker).start()

/** An admin call against the stub, as a person would make it with curl. */
fun StubServer.admin(method: String, path: String, body: JSONObject? = null): String {
    // A given body is written as JSON text, and the response body comes back as a string. A status
    // of 400 or above makes inputStream throw, which fails the calling test.
    val conn = URL("$url$path").openConnection() as HttpURLConnection
    conn.requestMethod = method
    if (body != null) {
        conn.doOutput = true
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
    }
    return conn.inputStream.use { it.readBytes().decodeToString() }
}

/**
 * Queues a command for this test device and returns the id that the stub assigns; the device's
 * results map is keyed by that id.
 */
fun StubServer.queue(command: String, payload: JSONObject = JSONObject()): String =
    JSONObject(admin("POST", "/admin/commands", JSONObject().put("device_key", MdmPrefs.getOrCreateDeviceKey(app)).put("command", command).put("payload", payload))).getString("id")

fun StubServer.device(): JSONObject {
    val all = JSONArray(admin("GET", "/admin/devices"))
    // Fetches every device and picks this one by its key; first throws NoSuchElementException if
    // the device has not registered.
    return (0 until all.length()).map { all.getJSONObject(it) }.first { it.getString("device_key") == MdmPrefs.getOrCreateDeviceKey(app) }
}

/** Stores the stub's URL and token, as the setup form or provisioning would. */
fun configure(stub: StubServer) {
    MdmPrefs.setServerUrl(app, stub.url)
    MdmPrefs.setEnrollmentToken(app, TOKEN)
}

// ---- Compose: the semantics tree of every window, real touch events ----

private fun composeRoot(v: View): ViewRootForTest? {
    // Searches the view tree depth-first and returns the first view that is a Compose root.
    if (v is ViewRootForTest) return v
    if (v is ViewGroup) for (i in 0 until v.childCount) composeRoot(v.getChildAt(i))?.let { return it }
    return null
}

private fun SemanticsNode.find(pred: (SemanticsNode) -> Boolean): SemanticsNode? {
    if (pred(this)) return this
    for (c in children) c.find(pred)?.let { return it }
    return null
}

/**
 * A node's text is its Text list plus any editable text, so both labels and field contents match.
 */
private fun SemanticsNode.texts(): List<String> =
    config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

private fun findNode(pred: (SemanticsNode) -> Boolean): Pair<ViewRootForTest, SemanticsNode>? {
    // Windows are searched newest first, so a dialog or overlay window wins over the activity
    // beneath it.
    for (v in WindowManagerGlobal.getInstance().windowViews.reversed()) {
        val root = composeRoot(v) ?: continue
        root.semanticsOwner.rootSemanticsNode.find(pred)?.let { return root to it }
    }
    return null
}

fun hasText(text: String, exact: Boolean = true): Boolean =
    findNode { n -> n.texts().any { if (exact) it == text else it.contains(text) } } != null

fun waitForText(text: String, exact: Boolean = true) = try {
    waitUntil { hasText(text, exact) }
} catch (e: AssertionError) {
    // Rethrows with every text on screen, so a failure shows what was visible instead.
    throw AssertionError("\"$text\" not shown; on screen: ${allTexts()}")
}

private fun allTexts(): List<String> {
    val out = mutableListOf<String>()
    fun walk(n: SemanticsNode) { out += n.texts(); n.children.forEach { walk(it) } }
    WindowManagerGlobal.getInstance().windowViews.mapNotNull { composeRoot(it) }.forEach { walk(it.semanticsOwner.rootSemanticsNode) }
    return out
}

fun isEnabled(text: String): Boolean {
    return !clickable(text).config.contains(SemanticsProperties.Disabled)
}

/** Clicks the clickable node with this text through its semantics action, as ui-test does. */
fun tap(text: String) {
    clickable(text).config[SemanticsActions.OnClick].action?.invoke()
    idle(300)
}

/** Types into the text field with this label. */
fun type(label: String, text: String) {
    // The field is found by SetText support and an exact label match, and the SetText action
    // replaces its whole content.
    val (_, node) = findNode { n -> n.config.contains(SemanticsActions.SetText) && label in n.texts() }
        ?: error("no field \"$label\" in ${allTexts()}")
    node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
    idle(200)
}


fun boundsOf(text: String) =
    clickable(text).boundsInRoot

/**
 * The match needs the exact text and an OnClick action, so plain text with the same words is
 * skipped; the first match in search order wins.
 */
private fun clickable(text: String): SemanticsNode =
    findNode { n -> n.texts().contains(text) && n.config.contains(SemanticsActions.OnClick) }?.second
        ?: error("no clickable \"$text\" in ${allTexts()}")
