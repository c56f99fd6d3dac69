package com.deepfake.facemagic

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The app's screens under Robolectric, which runs no activity by itself: an activity of the app that the top one
 * starts is built and put on top; when it finishes, its result goes back to the one that started it. Taps and
 * permission answers go to the top screen, as a person's would.
 */
class Screens(main: ActivityController<out Activity>, private val log: (String) -> Unit = {}) {
    /** A shown activity, with the one that started it and the intent it was started with. */
    private class Screen(val controller: ActivityController<out Activity>, val parent: Activity, val intent: Intent) {
        val activity: Activity get() = controller.get()
    }

    private val stack = mutableListOf(Screen(main, main.get(), Intent()))

    val top: Activity get() = stack.last().activity

    /** The top dialog's or else the top activity's view. */
    fun topView(): View = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: top.window.decorView

    /** Shows what the top activity started (the app's own activities on top) and closes the finished ones. */
    fun update() {
        while (true) {
            val activity = top
            val intent = shadowOf(activity).nextStartedActivity ?: break
            log("started $intent extras=${extras(intent)}")
            val className = intent.component?.takeIf { it.packageName == activity.packageName }?.className ?: continue
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(className) as Class<out Activity>
            stack += Screen(Robolectric.buildActivity(type, intent).setup(), activity, intent)
            Dart.waitFor(500) { false }
        }
        while (stack.size > 1 && top.isFinishing) {
            val screen = stack.removeAt(stack.size - 1)
            val shadow = shadowOf(screen.activity)
            log("finished ${screen.activity.javaClass.simpleName} result=${shadow.resultCode} extras=${extras(shadow.resultIntent)}")
            screen.controller.pause().stop().destroy()
            shadowOf(screen.parent).receiveResult(screen.intent, shadow.resultCode, shadow.resultIntent)
            Dart.waitFor(300) { false }
        }
    }

    private fun extras(intent: Intent?) = intent?.extras?.let { extras -> extras.keySet().associateWith { extras.get(it) } }

    /** Answers the top screen's last permission request, pausing the screen meanwhile as a device does. */
    fun answerPermission(granted: Boolean) {
        val screen = stack.last()
        val request = shadowOf(screen.activity).lastRequestedPermission ?: return log("no permission asked")
        val permissions = request.requestedPermissions
        screen.controller.pause()
        if (granted) shadowOf(screen.activity.application).grantPermissions(*permissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        screen.activity.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { result })
        screen.controller.resume()
        Dart.waitFor(1000) { false }
        update()
    }

    /** Clicks the shown view with that id in the top dialog or activity (or its item at [position]). */
    fun tap(idName: String, position: Int? = null) {
        val id = top.resources.getIdentifier(idName, "id", top.packageName)
        var view = shown(topView(), id) ?: return log("no view $idName")
        if (position != null) {
            view = when (view) {
                is RecyclerView -> view.findViewHolderForAdapterPosition(position)?.itemView
                is AdapterView<*> -> view.getChildAt(position - view.firstVisiblePosition)
                is ViewGroup -> view.getChildAt(position)
                else -> null
            } ?: return log("no item $position in $idName")
        }
        clickable(view).performClick()
        // a second passes, as between a person's taps: the clock moves on and animations end
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Dart.waitFor(300) { false }
        update()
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
}
