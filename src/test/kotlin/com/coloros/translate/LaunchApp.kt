package com.coloros.translate

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import com.coloros.translate.ui.dialoguetranslation.VoiceTranslationActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Not a test (the name matches no Surefire pattern, so `mvn test` skips it): starts the app as the
 * launcher does, prints the texts on the screen and writes target/screenshots/main.png.
 * Run: mvn -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO) // the user allows the microphone
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(VoiceTranslationActivity::class.java, launcher).setup().get()
        activity.makeWindowVisible()

        val decor = activity.window.decorView
        println("=== ${launcher.component?.className} is ${activity.lifecycle.currentState}; visible texts:")
        visibleTexts(decor).forEach { println("  $it") }

        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bmp))
        val out = File("target/screenshots/main.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== screenshot ${bmp.width}x${bmp.height} -> ${out.absolutePath}")
    }
}
