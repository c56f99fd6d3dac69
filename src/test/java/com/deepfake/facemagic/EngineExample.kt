package com.deepfake.facemagic

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.IBinder
import android.view.View
import billingserver.BillingServer
import com.android.library.common.billinglib.DefaultStorage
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
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.WeakHashMap

/**
 * The example: it does the Flutter engine's part. It starts MainActivity under Robolectric, reads the calls file
 * named by -Dcalls and, line by line, sends Dart's method calls, prints each reply, each call made to Dart, each
 * activity started and what the analytics stand-in received, taps views of the native screens and writes PNGs. Run it with ./start CALLS_FILE (README).
 *
 * Lines of the calls file ('#' at the start or after a space starts a comment):
 *   call CHANNEL METHOD [JSON]   sends a method call; JSON is the arguments (a string, number, list or object)
 *   tap ID_NAME [POSITION]       clicks the view with that id in the top dialog or activity (POSITION: a list item)
 *   png FILE                     writes a picture of the top dialog or activity
 *   wait MILLISECONDS            runs the main looper for that long
 *   storage KEY [VALUE]          puts VALUE under KEY through the app's DefaultStorage, and prints what KEY holds
 *   view TYPE ID [JSON]          asks the engine for platform view ID of TYPE; JSON is its creation arguments
 *   set NAME VALUE               sets a system property (a setting of a stand-in, such as cmp.consentRegion)
 *   media FOLDER                 the media store stand-in serves the pictures and videos under FOLDER
 *   grant / deny                 answers the top screen's last permission request (it pauses meanwhile, as on a device)
 * An activity of the app that the app starts is shown on top (tap and png act on it) until it finishes; its result
 * then goes back to the activity that started it. A reply that comes later than its call is printed when it comes.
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
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = main.get()
        val screens = Screens(main) { println(it) }
        val later = mutableListOf<Pair<String, Dart.Reply>>()
        val dart = Dart(activity) { println(it) }
        val server = BillingServer.start()
        // The face check rewrites the pictures it finds a face in: the calls work on copies in example/out.
        File(root, "example/pictures").copyRecursively(File(root, "example/out/pictures"), overwrite = true)
        startServices(activity.application)
        for (raw in callsFile.readLines()) {
            val line = raw.replace(Regex("(^|\\s)#.*"), "").trim().replace("\${server}", server.address())
                .replace("\${root}", root.absolutePath)
            if (line.isEmpty()) continue
            println("> $line")
            val words = line.split(Regex("\\s+"), limit = 4)
            when (words[0]) {
                "call" -> {
                    // A method's parentheses may hold spaces: "BillingManager#queryProductInfos(activity, callback)".
                    val (channel, method, json) = Regex("""call\s+(\S+)\s+([^\s(]+(?:\([^)]*\)\S*)?)\s*(.*)""")
                        .matchEntire(line)!!.destructured
                    val reply = dart.call(channel, method, if (json.isNotEmpty()) toValue(JSONTokener(json).nextValue()) else null)
                    println("< $reply")
                    if (!reply.done) later += Pair(method, reply)
                }
                "tap" -> screens.tap(words[1], words.getOrNull(2)?.toInt())
                "png" -> png(screens.topView(), resolve(words[1]))
                "media" -> {
                    FolderMediaStore.setFolder(resolve(words[1]))
                    Robolectric.setupContentProvider(FolderMediaStore::class.java, "media")
                }
                "grant", "deny" -> screens.answerPermission(words[0] == "grant")
                "wait" -> Dart.waitFor(words[1].toLong()) { false }
                "storage" -> DefaultStorage(activity).run {
                    if (words.size > 2) putString(words[1], words[2])
                    println("storage ${words[1]} = ${getString(words[1])}")
                }
                "view" -> {
                    val arguments = if (words.size > 3) toValue(JSONTokener(words[3]).nextValue()) else null
                    println("< ${dart.createView(words[1], words[2].toInt(), arguments)}")
                }
                "set" -> System.setProperty(words[1], words[2])
                else -> println("unknown line: $line")
            }
            screens.update()
            startServices(activity.application)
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

    private fun png(view: View, file: File) {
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

    companion object {
        private val created = WeakHashMap<Application, MutableSet<String>>()

        private val keepRunning = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {}
            override fun onServiceDisconnected(name: ComponentName?) {}
        }

        /**
         * Does Android's part for each service the app started, once: Robolectric runs no started service, so a
         * binding with BIND_AUTO_CREATE creates it and keeps it running (robolectric.bindRealServices, set in
         * app/pom.xml, makes bindService create and bind the real service; it lists bound services as started too).
         */
        fun startServices(application: Application) {
            while (true) {
                val intent = shadowOf(application).nextStartedService ?: break
                if (!created.getOrPut(application) { mutableSetOf() }.add(intent.component!!.className)) continue
                application.bindService(intent, keepRunning, Context.BIND_AUTO_CREATE)
                println("started service ${intent.component!!.className}")
            }
        }
    }

}
