/*
 * Builds ACTION_SEND intents that carry a content Uri and starts them from the given Activity,
 * either aimed at one package or through a chooser. It also checks for an installed package or an
 * active network and shows a short toast. Every share path except the story intent goes through
 * sendIntent, and every share intent grants read permission on the Uri. startActivity throws
 * ActivityNotFoundException when nothing takes the intent, so a share aimed at one package needs
 * that package installed.
 */
package launcher

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.widget.Toast

/**
 * Starts the app's outgoing intents and answers what they depend on (installed apps, the network). The gallery
 * and billing use it too.
 */
object IntentLauncher {
    private const val FACEBOOK = "com.facebook.katana"
    private const val INSTAGRAM = "com.instagram.android"
    private const val WHATSAPP = "com.whatsapp"

    @JvmStatic
    fun isAppInstalled(activity: Activity, packageName: String): Boolean = try {
        // getPackageInfo throws NameNotFoundException for a package that is absent or not visible
        // to this app, and that exception is the only thing that yields false; flags 0 asks for no
        // extra package data.
        activity.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    @JvmStatic
    fun shareToFacebook(activity: Activity, uri: Uri, mimeType: String) =
        share(activity, uri, mimeType, FACEBOOK)

    /** [toStory] shares to the Instagram story instead of the feed. */
    @JvmStatic
    fun shareToInstagram(activity: Activity, uri: Uri, mimeType: String, toStory: Boolean) {
        if (toStory) {
            // The story intent carries the Uri as its data, not as EXTRA_STREAM, and it is
            // addressed to the package directly with no chooser.
            start(activity, Intent("com.instagram.share.ADD_TO_STORY").setDataAndType(uri, "$mimeType/*")
                .setPackage(INSTAGRAM).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } else {
            share(activity, uri, mimeType, INSTAGRAM)
        }
    }

    @JvmStatic
    fun shareToWhatsApp(activity: Activity, uri: Uri, mimeType: String) =
        share(activity, uri, mimeType, WHATSAPP)

    /** Lets the person choose the app to share with. */
    @JvmStatic
    fun shareMedia(activity: Activity, uri: Uri, mimeType: String) =
        start(activity, Intent.createChooser(sendIntent(uri, mimeType), null))

    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo is null when there is no network, and the comparison with true turns
        // that null into false.
        return manager.activeNetworkInfo?.isConnected == true
    }

    @JvmStatic
    fun showToast(activity: Activity, resId: Int) {
        Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show()
    }

    private fun share(activity: Activity, uri: Uri, mimeType: String, packageName: String) =
        start(activity, sendIntent(uri, mimeType).setPackage(packageName))

    private fun sendIntent(uri: Uri, mimeType: String) = Intent(Intent.ACTION_SEND)
        .setType("$mimeType/*")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

    private fun start(activity: Activity, intent: Intent) = activity.startActivity(intent)
}
