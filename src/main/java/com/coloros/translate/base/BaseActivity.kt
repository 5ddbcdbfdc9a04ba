package com.coloros.translate.base

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.appbar.AppBarLayout

/**
 * Base of the app's screens: sets the content view from getLayoutId and makes the view model of
 * getViewModelClass.
 */
abstract class BaseActivity<VM : ActivityViewModel> : AppCompatActivity() {

    lateinit var viewModel: VM

    private val statusBarSpacer: View by lazy {
        View(this).apply {
            val id = resources.getIdentifier("status_bar_height", "dimen", "android")
            val height = if (id > 0) resources.getDimensionPixelSize(id) else 0
            layoutParams = AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT, height)
        }
    }

    private val immersive by lazy { ImmersiveHelper() }

    abstract fun getLayoutId(): Int

    abstract fun getViewModelClass(): Class<VM>

    /** Screens that draw behind the system bars pad their content themselves. */
    open fun isEdgeToEdgeEnabled(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isEdgeToEdgeEnabled()) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
        }
        setContentView(getLayoutId())
        viewModel = ViewModelProvider(this)[getViewModelClass()]
    }

    fun <T> observe(liveData: LiveData<T>, observer: (T) -> Unit) {
        liveData.observe(this) { observer(it) }
    }

    /** A view as high as the status bar, to sit atop an app bar in an edge-to-edge window. */
    fun getStatusBarView(): View = statusBarSpacer

    fun getImmersiveHelper(): ImmersiveHelper = immersive

    inner class ImmersiveHelper {
        /** Lays the window edge to edge and asks for the microphone while it is not granted. */
        fun setup() {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            if (isIntercepted()) {
                ActivityCompat.requestPermissions(this@BaseActivity, arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_RECORD_AUDIO)
            }
        }

        /** True until the microphone is granted; the voice session waits for it. */
        fun isIntercepted(): Boolean =
            ContextCompat.checkSelfPermission(this@BaseActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
    }

    companion object {
        private const val REQUEST_RECORD_AUDIO = 1
    }
}
