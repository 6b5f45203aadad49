package com.beldavia.fliport

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import standin.DriveStandIn
import standin.LencoStandIn

/**
 * The README's start command (`mvn -B test -Dtest=AppStart`): starts the stand-ins (the Drive
 * and Lenco stand-in servers; Firebase and Google Sign-In run in-process), launches MainActivity under
 * Robolectric, waits until it is idle and writes what shows to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private val standIns = object : ExternalResource() {
        override fun before() {
            println("Drive stand-in at ${DriveStandIn.start()}")
            println("Lenco stand-in at ${LencoStandIn.start()}")
            // The host's network (the stand-ins run on this machine) counts as online.
            val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
            val internet = ShadowNetworkCapabilities.newInstance()
            shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, internet)
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(compose)

    @Test
    fun start() {
        compose.waitForIdle()
        // The activity window's view drawn into a bitmap (Robolectric's native graphics).
        val view = compose.activity.window.decorView
        val image = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { view.draw(Canvas(image)) }
        // The build folder is the one holding test-classes (target/ in a plain build).
        val classes = File(javaClass.classLoader!!.getResource("com/beldavia/fliport/AppStart.class")!!.toURI())
        val out = File(classes.path.substringBefore("/test-classes/"), "screenshot.png")
        out.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot written to $out")
    }
}
