/*
 * Drives MainActivity under Robolectric and checks its WebView and the system services it uses.
 * start() rebuilds the activity each time, and the view getters always read from the newest one.
 * grant() answers the activity's last permission request and must come right after a flow that
 * asked for one. link() plays a page navigation through the activity's WebViewClient.
 */
package net.jalrilio.todler

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebView
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A getter, so it reads the token FirebaseMessaging hands out at each use and stays equal to
     * the URL the activity builds in the same test.
     */
    private val login get() = "https://webapp.example/login?device_token=${FirebaseMessaging.getInstance().token.result}&device_type=android"
    private lateinit var activity: MainActivity
    private val view get() = activity.findViewById<WebView>(R.id.webview)!!
    private val webView get() = shadowOf(view)

    private fun start(url: String? = null) {
        // A null url still puts a "url" extra with a null value; setup() runs the activity through
        // create, start and resume.
        activity = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("url", url)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Grants a permission request as Android 13 and later answer it: the legacy storage permissions are always denied. */
    private fun grant(requestCode: Int) {
        // Checking the code makes a request from another flow fail the test here, not later.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(requestCode, request.requestCode)
        val denied = setOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Granting in the application too makes later permission checks pass, so a second download
        // or file chooser goes ahead without another request.
        shadowOf(activity.application).grantPermissions(*request.requestedPermissions.filter { it !in denied }.toTypedArray())
        activity.onRequestPermissionsResult(requestCode, request.requestedPermissions, request.requestedPermissions.map {
            if (it in denied) PackageManager.PERMISSION_DENIED else PackageManager.PERMISSION_GRANTED }.toIntArray())
    }

    /**
     * Returns true when the activity's client handles the URL itself.
     */
    private fun link(url: String) = view.webViewClient.shouldOverrideUrlLoading(view, url)

    @Test
    fun startOpensLoginPageWithToken() {
        start()
        assertEquals(login, webView.lastLoadedUrl)
        val settings = view.settings
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled && settings.allowFileAccess)
    }

    @Test
    fun grantedNotificationPermissionCreatesChannel() {
        start()
        // The first start asks for POST_NOTIFICATIONS alone.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
        grant(request.requestCode)
        val notifications = activity.getSystemService(NotificationManager::class.java)!!
        val channel = notifications.getNotificationChannel(MainActivity.CHANNEL_GENERAL_ID)
        assertEquals("Notificaciones", channel.name)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        assertTrue(channel.shouldShowLights() && channel.shouldVibrate())
        assertEquals(Notification.VISIBILITY_PUBLIC, channel.lockscreenVisibility)

        // The permission stays granted in the application, so a new start alone has to make the
        // deleted channel again.
        notifications.deleteNotificationChannel(MainActivity.CHANNEL_GENERAL_ID)
        start()
        assertNotNull(notifications.getNotificationChannel(MainActivity.CHANNEL_GENERAL_ID))
    }

    /** Firebase Messaging as it answers on a device that is offline. */
    @Implements(FirebaseMessaging::class)
    class OfflineFirebaseMessaging {
        /**
         * A failed task, so the token read finds an IOException and no token; instrumentedPackages
         * lets this shadow replace the FirebaseMessaging class.
         */
        @Implementation
        fun getToken(): Task<String> = Tasks.forException(IOException("SERVICE_NOT_AVAILABLE"))
    }

    @Test
    @Config(shadows = [OfflineFirebaseMessaging::class], instrumentedPackages = ["com.google.firebase.messaging"])
    fun startWithoutTokenStillOpensLoginPage() {
        start()
        // With no token the parameter is left empty, and the page still loads.
        assertEquals("https://webapp.example/login?device_token=&device_type=android", webView.lastLoadedUrl)
        assertTrue(view.settings.javaScriptEnabled)
    }

    @Test
    fun urlExtraOpensOnlyAppPages() {
        // Only https pages on webapp.example are taken from the extra; another host or plain http
        // falls back to the login page with the token.
        start("https://webapp.example/tasks/7")
        assertEquals("https://webapp.example/tasks/7", webView.lastLoadedUrl)
        start("https://evil.example/tasks/7")
        assertEquals(login, webView.lastLoadedUrl)
        start("http://webapp.example/tasks/7")
        assertEquals(login, webView.lastLoadedUrl)
    }

    @Test
    fun linksGetTokenDialOrLoad() {
        start()
        // The app's own login link comes back true and loads the login URL with the token, not the
        // bare one.
        assertTrue(link("https://webapp.example/login"))
        assertEquals(login, webView.lastLoadedUrl)
        // Another host is loaded in the WebView as it is, not handed to another app.
        link("https://other.example/login")
        assertEquals("https://other.example/login", webView.lastLoadedUrl)
        // A tel: link starts the dialer with the same number.
        link("tel:5551234")
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:5551234", dial.dataString)
        link("https://webapp.example/tasks")
        assertEquals("https://webapp.example/tasks", webView.lastLoadedUrl)
    }

    @Test
    fun downloadAsksPermissionsThenEnqueues() {
        start()
        // Set so the enqueued request can be checked for the session cookie.
        CookieManager.getInstance().setCookie("https://webapp.example", "session=abc")
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        // The first download only asks for permissions; nothing is enqueued until grant() answers
        // with PERMISSIONS_FOR_DOWNLOAD.
        link("https://webapp.example/download?name=report.pdf")
        assertEquals(0, downloads.requestCount)
        grant(MainActivity.PERMISSIONS_FOR_DOWNLOAD)
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals("report.pdf", request.destination.lastPathSegment)
        assertTrue(request.destination.path!!.contains(Environment.DIRECTORY_DOWNLOADS))
        assertTrue(request.requestHeaders.any { it.first == "Cookie" && it.second.contains("session=abc") })
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.notificationVisibility)
        assertTrue(request.visibleInDownloadsUi)
        // A download URL without a name parameter enqueues nothing: the count stays 1.
        link("https://webapp.example/download?id=3")
        assertEquals(1, downloads.requestCount)
        // Permissions are already held, so this one is enqueued at once, making 2.
        link("https://webapp.example/download?name=b.pdf")
        assertEquals(2, downloads.requestCount)
    }

    @Test
    fun fileChooserAnswersThePage() {
        start()
        // Registers an app for ACTION_IMAGE_CAPTURE so the chooser can be checked to offer one
        // camera intent.
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        var answer: Array<Uri>? = null
        // Opens the chooser as the page would, answers the permission request only when asks is
        // set, then returns resultCode and data to the activity; answer holds what the page got
        // back.
        fun choose(resultCode: Int, data: Intent?, asks: Boolean = false): Intent {
            webView.webChromeClient.onShowFileChooser(view, ValueCallback { answer = it }, null)
            if (asks) grant(MainActivity.PERMISSIONS_FOR_FILES)
            val chooser = shadowOf(activity).nextStartedActivityForResult
            assertEquals(MainActivity.REQUEST_UPLOAD_FILE, chooser.requestCode)
            shadowOf(activity).receiveResult(chooser.intent, resultCode, data)
            return chooser.intent
        }
        // Only this first call asks for PERMISSIONS_FOR_FILES; one picked file comes back as a
        // one-element array.
        val chooser = choose(Activity.RESULT_OK, Intent().setData(Uri.parse("content://files/a")), asks = true)
        val content = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("*/*", content.type)
        assertTrue(content.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        assertEquals("content://files/a", answer!!.single().toString())

        // Several picked files arrive as ClipData, and the page gets them in clip order, b then c.
        val clip = ClipData.newRawUri(null, Uri.parse("content://files/b")).apply { addItem(ClipData.Item(Uri.parse("content://files/c"))) }
        choose(Activity.RESULT_OK, Intent().apply { clipData = clip })
        assertEquals(listOf("content://files/b", "content://files/c"), answer!!.map { it.toString() })

        // RESULT_OK with no data stands for a camera shot: the page gets the EXTRA_OUTPUT URI
        // under Pictures.
        val cameraIntent = choose(Activity.RESULT_OK, null)
            .getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.single()
        val photo = cameraIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertTrue(photo.path!!.contains(Environment.DIRECTORY_PICTURES))
        assertEquals(photo.path, answer!!.single().path)

        // A cancel still answers the page, with null.
        choose(Activity.RESULT_CANCELED, null)
        assertNull(answer)
    }
}
