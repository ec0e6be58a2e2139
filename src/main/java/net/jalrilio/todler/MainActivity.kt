/*
 * Hosts the web app in a WebView and links it to the device. The login URL carries the messaging
 * token, page file inputs open a camera or file chooser, and download links go to DownloadManager.
 * onCreate waits for the token fetch before it sets up the WebView, and shouldOverrideUrlLoading
 * then routes each navigation. When an upload or download needs a permission first, its pending
 * state is held in uploadMessage or downloadUrl until onRequestPermissionsResult resumes it.
 * Chooser results return through onActivityResult to the stored callback. Notification permission
 * and the channel that NotificationService posts to are set up at start.
 */
package net.jalrilio.todler

import android.Manifest
import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class MainActivity : ComponentActivity() {

    companion object {
        /**
         * Request codes keep the three result paths apart; onActivityResult ignores any code below
         * REQUEST_UPLOAD_FILE.
         */
        const val REQUEST_UPLOAD_FILE = 100
        const val PERMISSIONS_FOR_FILES = 10
        const val PERMISSIONS_FOR_DOWNLOAD = 20
        /**
         * NotificationService builds its notifications on this channel id, so both classes must
         * keep the same value.
         */
        const val CHANNEL_GENERAL_ID: String = "notifications_general"
        const val CHANNEL_GENERAL_NAME: String = "Notificaciones"
    }

    /**
     * Stays null until the token task completes, because the view is looked up inside that
     * listener.
     */
    private var webView: WebView? = null
    /**
     * Pending file-chooser callback from the page; it is cleared after each answer so it is never
     * answered twice.
     */
    private var uploadMessage: ValueCallback<Array<Uri>>? = null
    /**
     * file: URI string of the camera's temp photo, read by onActivityResult when the result
     * carries no data.
     */
    private var path: String? = null
    // Android 13 and later deny the storage permissions; the chooser and downloads work without them there
    val permissionsList: Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arrayOf(
        Manifest.permission.CAMERA
    ) else arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.CAMERA
    )
    /**
     * Link waiting to be downloaded; it is kept across a permission request and cleared once
     * enqueued.
     */
    var downloadUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        askNotificationPermission()
        // Page loading waits on the token fetch. The listener runs whether the fetch succeeds or
        // fails, and uses an empty token on failure.
        FirebaseMessaging
            .getInstance()
            .token
            .addOnCompleteListener { task ->
                run {
                    val firebaseToken = if (task.isSuccessful) task.result else ""
                    val todlerUrl =
                        "https://webapp.example/login?device_token=${firebaseToken}&device_type=android"
                    // Host of the login URL; isAppUrl compares against it to decide which URLs
                    // count as the app's own.
                    val appHost = Uri.parse(todlerUrl).host
                    webView = findViewById<WebView>(R.id.webview)
                    // Configura el cliente web personalizado
                    webView!!.webChromeClient = CustomWebviewChromeClient()
                    webView!!.webViewClient = object : WebViewClient() {

                        override fun shouldOverrideUrlLoading(
                            view: WebView?,
                            url: String?
                        ): Boolean {
                            // Any URL containing "download" anywhere is treated as a file download
                            // and is not shown. downloadUrl is set first so the permission
                            // callback can resume it.
                            if (url!!.contains("download")) {
                                downloadUrl = url
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    if (!hasPermissions(permissionsList)) {
                                        this@MainActivity.requestPermissions(
                                            permissionsList,
                                            PERMISSIONS_FOR_DOWNLOAD
                                        )
                                    } else {
                                        downloadFile()
                                    }
                                } else {
                                    downloadFile()
                                }
                            } else if (url.contains("login") && !url.contains("device_token") && isAppUrl(url, appHost)) {
                                // App login pages that lack the token get it appended: a URL with
                                // no query gets ?device_token=…, and one that already has a query
                                // gets &device_token=….
                                view?.loadUrl("${url}${if (url.contains('?')) "&" else "?"}device_token=${firebaseToken}&device_type=android")
                            } else if (url.startsWith("tel:")) {
                                // tel: links open the dialer with the number filled in rather than
                                // loading in the page.
                                val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                                startActivity(intent)
                            } else {
                                view?.loadUrl(url)
                            }
                            // Every branch returns true, so the WebView never navigates by itself;
                            // even ordinary links go through loadUrl.
                            return true
                        }
                    }
                    webView!!.settings.javaScriptEnabled = true
                    webView!!.settings.allowContentAccess = true
                    webView!!.settings.allowFileAccess = true
                    webView!!.settings.domStorageEnabled = true
                    webView!!.settings.javaScriptCanOpenWindowsAutomatically = true
                    // A URL passed in by the notification is loaded only when it is https on
                    // appHost; anything else falls back to the login URL.
                    val extraUrl = intent.getStringExtra("url")
                    webView!!.loadUrl(extraUrl?.takeIf { isAppUrl(it, appHost) } ?: todlerUrl)
                }
            }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked: CAMERA on Android 13 and later, WRITE_EXTERNAL_STORAGE
        // below that. On denial nothing resumes, so the upload callback stays pending and
        // downloadUrl stays set.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == PERMISSIONS_FOR_FILES) {
                openChooser()
            }
            if (requestCode == PERMISSIONS_FOR_DOWNLOAD && downloadUrl != null) {
                downloadFile()
            }
        }
    }

    /**
     * Takes over the page's file inputs so the app can offer a camera option alongside the file
     * picker.
     */
    inner class CustomWebviewChromeClient : WebChromeClient() {
        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            // Limpia cualquier ValueCallback anterior
            if (uploadMessage != null) {
                // The earlier request is ended with null so that page is not left waiting when the
                // new callback replaces it.
                uploadMessage?.onReceiveValue(null)
                uploadMessage = null
            }
            // Almacena el ValueCallback para su posterior uso
            uploadMessage = filePathCallback

            // Verifica y solicita permisos si es necesario
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!hasPermissions(permissionsList)) {
                    this@MainActivity.requestPermissions(
                        permissionsList,
                        PERMISSIONS_FOR_FILES
                    )
                } else {
                    openChooser()
                }
            } else {
                openChooser()
            }
            // Returning true tells WebView the app handles the chooser and will answer
            // filePathCallback itself.
            return true
        }
    }

    /**
     * createTempFile can throw here, before the chooser is started.
     */
    @Throws(IOException::class)
    private fun openChooser() {
        fun getCameraIntent(): Intent? {
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // When a camera app exists, it is told to write into a new temp file in the public
            // Pictures folder, named from the current time. path remembers that file for
            // onActivityResult.
            return if (takePictureIntent.resolveActivity(packageManager) != null) {
                //crear el archivo donde guardar la foto
                val photoFile: File? = File.createTempFile(
                    "IMG_" + SimpleDateFormat("yyyyMMdd_HHmmss").format(Date()),
                    ".jpg",
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                )
                if (photoFile == null) {
                    null
                } else {
                    path = "file:" + photoFile.absolutePath
                    takePictureIntent.putExtra(
                        MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile)
                    )
                    takePictureIntent
                }
            } else {
                // With no camera app, the unresolved intent is returned as is and is still offered
                // in the chooser.
                takePictureIntent
            }
        }

        val cameraIntent = getCameraIntent()
        // This document picker accepts any type and allows multiple picks. The chooser shows it as
        // the main option and adds the camera intent as an extra choice.
        val contentSelectionIntent: Intent = Intent(Intent.ACTION_GET_CONTENT)
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
        contentSelectionIntent.setType("*/*") // "*/*" to allow all file types

        // Permitir la selección de múltiples archivos
        contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        val intentArray: Array<Intent> = if (cameraIntent != null) {
            // Incluye el Intent de la cámara
            arrayOf(cameraIntent)
        } else {
            // Sin Intent de cámara si no se pudo crear el archivo
            arrayOf()
        }
        // Crea el Intent para elegir que se mandará a llamar en el Intent de startActivityForResult
        val chooserIntent = Intent(Intent.ACTION_CHOOSER)
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
        chooserIntent.putExtra(
            Intent.EXTRA_INITIAL_INTENTS,
            intentArray
        )
        // The pick comes back to onActivityResult under REQUEST_UPLOAD_FILE.
        startActivityForResult(chooserIntent, REQUEST_UPLOAD_FILE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        var result: Array<Uri>? = null
        // Codes below REQUEST_UPLOAD_FILE return without touching uploadMessage. Codes above it
        // skip the block below and answer the callback with null.
        if (requestCode < REQUEST_UPLOAD_FILE) {
            return;
        }
        if (requestCode == REQUEST_UPLOAD_FILE) {
            if (resultCode == RESULT_OK) {
                if (uploadMessage == null) {
                    return
                }
                // A single pick arrives as data.data and a multi-pick as clipData. A result with
                // no data at all is taken as a camera shot and uses path from getCameraIntent.
                if (data == null || data.data == null) {
                    if (data?.clipData != null) {
                        result = arrayOf()
                        for (i in 0 until data.clipData!!.itemCount) {
                            val item: ClipData.Item? = data.clipData!!.getItemAt(i)
                            if (item?.uri != null) {
                                Log.d("todlerapp", "inserta")
                                // plus builds a new array each time. Items without a URI are
                                // skipped, so three picked items with one lacking a URI give a
                                // two-element array.
                                result = result?.plus(item.uri)
                            }
                        }
                    } else {
                        result = arrayOf(Uri.parse(path))
                    }
                } else {
                    val dataString: String? = data.dataString
                    if (dataString != null) {
                        result = arrayOf(Uri.parse(dataString))
                    }
                }
            }
        }
        // A cancelled or non-OK result leaves result null, which tells the page the chooser closed
        // with nothing picked.
        uploadMessage?.onReceiveValue(result)
        uploadMessage = null
    }

    /**
     * Both conditions must hold: the scheme is https and the host equals appHost, ignoring case. A
     * null appHost rejects every URL.
     */
    private fun isAppUrl(url: String, appHost: String?): Boolean {
        val uri = Uri.parse(url)
        return uri.scheme.equals("https", ignoreCase = true) &&
            appHost != null && uri.host.equals(appHost, ignoreCase = true)
    }

    /**
     * Before Android M, permissions are granted at install, so the loop is skipped and true is
     * returned. Otherwise the first missing permission ends the check with false.
     */
    fun hasPermissions(permissions: Array<String>): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (permission in permissions) {
                val result = this.checkSelfPermission(permission)
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return false
                }
            }
        }
        return true
    }

    fun downloadFile() {
        // Works on the stored downloadUrl rather than a parameter, so callers must set that field
        // first.
        downloadUrl?.let { url ->
            val uri = Uri.parse(url)
            // The saved file name comes from the name query parameter. Without it nothing is
            // enqueued and downloadUrl is left unchanged.
            val fileName = uri.getQueryParameter("name") ?: return
            val downloadRequest = DownloadManager.Request(uri)
            // The WebView's cookies for the link are sent with the request, so the download uses
            // the same session as the page.
            val cookies = CookieManager.getInstance().getCookie(downloadUrl)
            downloadRequest.addRequestHeader("Cookie", cookies)
            downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

            downloadRequest.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                fileName
            )
            downloadRequest.setVisibleInDownloadsUi(true)
            val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            downloadManager.enqueue(downloadRequest)
            // Cleared so that a later permission result does not enqueue the same file again.
            downloadUrl = null
        }
    }

    /**
     * Channels exist only from Android O onward. This one has high importance, lights, vibration
     * and full content on the lock screen.
     */
    fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_GENERAL_ID,
                CHANNEL_GENERAL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            )
            channel.enableLights(true)
            channel.enableVibration(true)
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC

            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * From Android 13, posting notifications needs a runtime grant. The channel is created right
     * away on older versions or when already granted; otherwise it is created only after the user
     * allows it.
     */
    private fun askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            createNotificationChannel()
            return
        }

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            createNotificationChannel()
            return
        }

        requestPermissionLauncher.launch(
            Manifest.permission.POST_NOTIFICATIONS
        )
    }

    /**
     * Registered as a field so it exists from construction, before the activity starts, as
     * registerForActivityResult requires. If the user denies, no channel is created.
     */
    private val requestPermissionLauncher = registerForActivityResult(

        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            createNotificationChannel()
        }
    }


}
