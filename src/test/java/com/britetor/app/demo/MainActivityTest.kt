/*
 * Checks the app's start and its activity under Robolectric: onCreate and configuration changes as
 * Expo's lifecycle listeners see them, and the splash registration, root view and module access of
 * the launched activity. It also checks how a new intent replaces the activity's intent and how
 * back behaves by API level. Tests that change Build.VERSION.SDK_INT rely on the @After hook to
 * set it back.
 */
package com.britetor.app.demo

import android.app.Application
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.view.ViewGroup
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ApplicationLifecycleListener
import expo.modules.kotlin.Promise
import expo.modules.splashscreen.SplashScreenManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication() as MainApplication
    /**
     * Built once per test from the launcher intent; each test calls setup() itself, which takes
     * the activity through its start lifecycle.
     */
    private val launch = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName))

    /**
     * SDK_INT is a static field shared by all tests, so it is reset to 35 after each one;
     * otherwise a test that lowers it would pass the lower level on to the next test.
     */
    @After
    fun restoreSdk() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)

    @Test
    fun startLoadsMainThroughTheHostWithItsModules() {
        // Seeds a non-stable level, so the assertion after onCreate proves that onCreate itself
        // sets the release level to STABLE.
        DefaultNewArchitectureEntryPoint.releaseLevel = ReleaseLevel.CANARY
        app.onCreate()
        assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)

        val activity = launch.setup().get()
        assertSame(activity, SplashScreenManager.registeredActivity)
        // The first child of the content view must carry the tag "main", which is how the test
        // sees which component the host loaded.
        assertEquals("main", activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).tag)
        var supported: Any? = null
        // The test expects the answer before callFunction returns; if the promise resolved later,
        // supported would still be null and the assertion would fail.
        app.reactHost.callFunction("OfflineDownloads", "isSupported", emptyList(), object : Promise {
            override fun resolve(value: Any?) { supported = value }
            override fun reject(code: String, message: String?, cause: Throwable?) = Unit
        })
        assertEquals(true, supported)
    }

    @Test
    fun newIntentBecomesTheActivityIntent() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("app://scene/1"))
        launch.setup().newIntent(intent)
        assertSame(intent, launch.get().intent)
    }

    @Test
    fun backMovesTheTaskBackUpToApi30AndFinishesFrom31() {
        val activity = launch.setup().get()
        // SDK_INT is lowered only after setup, so only the back handling sees API 30; there, back
        // must move the task to the background without finishing the activity.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        assertTrue(shadowOf(activity).isTaskMovedToBack)

        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun applicationStartAndConfigurationChangesReachExpo() {
        val seen = mutableListOf<Any>()
        val listener = object : ApplicationLifecycleListener {
            override fun onCreate(application: Application) { seen += application }
            override fun onConfigurationChanged(newConfig: Configuration) { seen += newConfig }
        }
        // The listener is added before onCreate and removed right after the configuration change,
        // so seen holds only these two calls in order: the application, then the configuration.
        ApplicationLifecycleDispatcher.listeners += listener
        // Copies the current configuration and changes only its font scale, so the configuration
        // passed on differs from the one the app started with.
        val config = Configuration(app.resources.configuration).apply { fontScale = 1.5f }
        app.onCreate()
        app.onConfigurationChanged(config)
        ApplicationLifecycleDispatcher.listeners -= listener
        assertEquals(listOf(app, config), seen)
    }
}
