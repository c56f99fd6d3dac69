package com.deepfake.facemagic

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import androidx.recyclerview.widget.RecyclerView
import billingserver.BillingServer
import com.google.firebase.analytics.FirebaseAnalytics
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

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
 * ${server} in a line stands for the address of the billing server stand-in, which the example starts.
 * ${root} in a line stands for the project's root directory.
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
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = Dart(activity) { println(it) }
        val server = BillingServer.start()
        // The face check rewrites the pictures it finds a face in: the calls work on copies in example/out.
        File(root, "example/pictures").copyRecursively(File(root, "example/out/pictures"), overwrite = true)
        for (raw in callsFile.readLines()) {
            val line = raw.substringBefore('#').trim().replace("\${server}", server.address())
                .replace("\${root}", root.absolutePath)
            if (line.isEmpty()) continue
            println("> $line")
            val words = line.split(Regex("\\s+"), limit = 4)
            val arguments = if (words.size > 3) toValue(JSONTokener(words[3]).nextValue()) else null
            when (words[0]) {
                "call" -> {
                    val reply = dart.call(words[1], words[2], arguments)
                    println("< $reply")
                }
                "tap" -> tap(activity, words[1], words.getOrNull(2)?.toInt())
                "png" -> png(activity, resolve(words[1]))
                "wait" -> Dart.waitFor(words[1].toLong()) { false }
                "view" -> println("< ${dart.createView(words[1], words[2].toInt(), arguments)}")
                "set" -> System.setProperty(words[1], words[2])
                else -> println("unknown line: $line")
            }
            printStartedActivities(activity)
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
        var view = topView(activity).findViewById<View>(id) ?: return println("no view $idName")
        if (position != null) {
            view = when (view) {
                is RecyclerView -> view.findViewHolderForAdapterPosition(position)?.itemView
                is AdapterView<*> -> view.getChildAt(position - view.firstVisiblePosition)
                is ViewGroup -> view.getChildAt(position)
                else -> null
            } ?: return println("no item $position in $idName")
        }
        view.performClick()
        Dart.waitFor(300) { false }
    }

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

    private fun printStartedActivities(activity: Activity) {
        while (true) {
            val intent = shadowOf(activity).nextStartedActivity ?: break
            println("started $intent extras=${intent.extras?.keySet()?.associateWith { intent.extras?.get(it) }}")
        }
    }
}
