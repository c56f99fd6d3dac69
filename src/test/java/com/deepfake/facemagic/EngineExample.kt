package com.deepfake.facemagic

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import androidx.recyclerview.widget.RecyclerView
import billingserver.BillingServer
import com.google.firebase.analytics.FirebaseAnalytics
import mediastore.FolderMediaStore
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * The example: it does the Flutter engine's part. It starts MainActivity under Robolectric, reads the calls file
 * named by -Dcalls and, line by line, sends Dart's method calls, prints each reply, each call made to Dart, each
 * activity started and what the analytics stand-in received, taps views of the native screens and writes PNGs. Run it with ./start CALLS_FILE (README).
 *
 * Lines of the calls file ('#' starts a comment):
 *   call CHANNEL METHOD [JSON]   sends a method call; JSON is the arguments (a string, number, list or object)
 *   tap ID_NAME [POSITION]       clicks the view with that id in the top dialog or activity (POSITION: a list item)
 *   png FILE                     writes a picture of the top dialog or activity
 *   wait MILLISECONDS            runs the main looper for that long
 *   view TYPE ID [JSON]          asks the engine for platform view ID of TYPE; JSON is its creation arguments
 *   set NAME VALUE               sets a system property (a setting of a stand-in, such as cmp.consentRegion)
 *   media FOLDER                 the media store stand-in serves the pictures and videos under FOLDER
 *   grant / deny                 answers the top screen's last permission request (it pauses meanwhile, as on a device)
 * An activity of the app that the app starts is shown on top (tap and png act on it) until it finishes; its result
 * then goes back to the activity that started it. A reply that comes later than its call is printed when it comes.
 * ${server} in a line stands for the address of the billing server stand-in, which the example starts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EngineExample {
    private val root = File(System.getProperty("project.root", ".."))
    private var analyticsPrinted = 0

    @Test
    fun run() {
        val callsFile = resolve(System.getProperty("calls") ?: error("give the calls file: -Dcalls=FILE"))
        // Robolectric gives each run a new app data folder: the MMKV stand-in keeps its files in a stable one instead.
        System.setProperty("mmkv.root", resolve("example/out/mmkv").path)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = main.get()
        screens += Screen(main, activity, Intent())
        val later = mutableListOf<Pair<String, Dart.Reply>>()
        val dart = Dart(activity) { println(it) }
        val server = BillingServer.start()
        for (raw in callsFile.readLines()) {
            val line = raw.substringBefore('#').trim().replace("\${server}", server.address())
            if (line.isEmpty()) continue
            println("> $line")
            val words = line.split(Regex("\\s+"), limit = 4)
            val arguments = if (words.size > 3) toValue(JSONTokener(words[3]).nextValue()) else null
            when (words[0]) {
                "call" -> {
                    val reply = dart.call(words[1], words[2], arguments)
                    println("< $reply")
                    if (!reply.done) later += Pair(words[2], reply)
                }
                "tap" -> tap(screens.last().activity, words[1], words.getOrNull(2)?.toInt())
                "png" -> png(screens.last().activity, resolve(words[1]))
                "media" -> FolderMediaStore.setFolder(resolve(words[1])).also {
                    Robolectric.setupContentProvider(FolderMediaStore::class.java, "media")
                }
                "grant", "deny" -> answerPermission(screens.last(), words[0] == "grant")
                "wait" -> Dart.waitFor(words[1].toLong()) { false }
                "view" -> println("< ${dart.createView(words[1], words[2].toInt(), arguments)}")
                "set" -> System.setProperty(words[1], words[2])
                else -> println("unknown line: $line")
            }
            printStartedActivities(screens.last().activity)
            while (screens.last().activity.isFinishing) finishTop()
            later.filter { it.second.done }.forEach { println("< (later, ${it.first}) ${it.second}") }
            later.removeAll { it.second.done }
            FirebaseAnalytics.received().drop(analyticsPrinted).forEach { println("analytics <- $it") }
            analyticsPrinted = FirebaseAnalytics.received().size
        }
        server.stop()
    }

    private fun resolve(path: String) = File(path).let { if (it.isAbsolute) it else File(root, path) }

    private fun toValue(json: Any?): Any? = when (json) {
        JSONObject.NULL, null -> null
        is JSONObject -> json.keys().asSequence().associateWith { toValue(json.get(it)) }
        is JSONArray -> (0 until json.length()).map { toValue(json.get(it)) }
        else -> json
    }

    private fun topView(activity: Activity): View =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: activity.window.decorView

    private fun tap(activity: Activity, idName: String, position: Int?) {
        val id = activity.resources.getIdentifier(idName, "id", activity.packageName)
        var view = shown(topView(activity), id) ?: return println("no view $idName")
        if (position != null) {
            view = when (view) {
                is RecyclerView -> view.findViewHolderForAdapterPosition(position)?.itemView
                is AdapterView<*> -> view.getChildAt(position - view.firstVisiblePosition)
                is ViewGroup -> view.getChildAt(position)
                else -> null
            } ?: return println("no item $position in $idName")
        }
        clickable(view).performClick()
        // a second passes, as between a person's taps: the clock moves on and animations end
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Dart.waitFor(300) { false }
    }

    /** The view with [id] that is on screen (pages of a pager off screen hold views with the same ids). */
    private fun shown(view: View, id: Int): View? = when {
        view.id == id && view.isShown && view.getGlobalVisibleRect(Rect()) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { shown(view.getChildAt(it), id) }
        else -> null
    }

    /** What a tap on [view] reaches: the view, or else the first view inside it that takes clicks. */
    private fun clickable(view: View): View = if (view.hasOnClickListeners() || view !is ViewGroup) view
        else (0 until view.childCount).map { clickable(view.getChildAt(it)) }.firstOrNull { it.hasOnClickListeners() } ?: view

    private fun png(activity: Activity, file: File) {
        val view = topView(activity)
        val width = view.width.takeIf { it > 0 } ?: 1080
        val height = view.height.takeIf { it > 0 } ?: 1920
        if (view.width == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
            view.layout(0, 0, width, height)
        }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote ${file.path}")
    }

    /** A shown activity, with the one that started it and the intent it was started with. */
    private class Screen(val controller: ActivityController<out Activity>, val parent: Activity, val intent: Intent) {
        val activity: Activity get() = controller.get()
    }

    private val screens = mutableListOf<Screen>()

    /** Prints what [activity] started; the app's own activities are built and shown on top. */
    private fun printStartedActivities(activity: Activity) {
        while (true) {
            val intent = shadowOf(activity).nextStartedActivity ?: break
            println("started $intent extras=${intent.extras?.keySet()?.associateWith { intent.extras?.get(it) }}")
            val className = intent.component?.takeIf { it.packageName == activity.packageName }?.className ?: continue
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(className) as Class<out Activity>
            screens += Screen(Robolectric.buildActivity(type, intent).setup(), activity, intent)
            Dart.waitFor(500) { false }
            printStartedActivities(screens.last().activity)
        }
    }

    /** Closes the finished top activity and hands its result to the one that started it. */
    private fun finishTop() {
        val screen = screens.removeAt(screens.size - 1)
        val shadow = shadowOf(screen.activity)
        println("finished ${screen.activity.javaClass.simpleName} result=${shadow.resultCode} " +
            "extras=${shadow.resultIntent?.extras?.keySet()?.associateWith { shadow.resultIntent?.extras?.get(it) }}")
        screen.controller.pause().stop().destroy()
        shadowOf(screen.parent).receiveResult(screen.intent, shadow.resultCode, shadow.resultIntent)
        Dart.waitFor(300) { false }
    }

    /** Answers the last permission request of [screen] as the person would, pausing it meanwhile as a device does. */
    private fun answerPermission(screen: Screen, granted: Boolean) {
        val request = shadowOf(screen.activity).lastRequestedPermission ?: return println("no permission asked")
        val permissions = request.requestedPermissions
        screen.controller.pause()
        if (granted) shadowOf(screen.activity.application).grantPermissions(*permissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        screen.activity.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { result })
        screen.controller.resume()
        Dart.waitFor(1000) { false }
    }
}
