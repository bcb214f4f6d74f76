/*
 * Application entry point that publishes the application context through a companion field and
 * then sets up the AWS mobile client, the Prefs wrapper and the image loader singleton, in that
 * order. MultiDex is installed in attachBaseContext, which runs before onCreate, so the extra dex
 * files are loaded before any of these libraries. Other classes read TalreRioApplication.context
 * and call Prefs and ImageLoader statically, so onCreate must have run before they do.
 */
package com.talrerio.rsvp

import android.content.Context

import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication

import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobile.client.Callback
import com.amazonaws.mobile.client.UserStateDetails
import com.amazonaws.mobile.config.AWSConfiguration
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.assist.ImageScaleType
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer
import com.pixplicity.easyprefs.library.Prefs

import timber.log.Timber

class TalreRioApplication : MultiDexApplication() {


    override fun onCreate() {
        super.onCreate()
        // context is lateinit. Assigning it first means every init step below, and any caller of
        // the companion field, sees a value instead of an uninitialized-property exception.
        context = applicationContext
        startDebugFeatures()
        initAmazonsService()
        initPrefs()
        initImageLoader()
    }

    private fun initImageLoader() {
        // Defaults for every display call: images are cached on disk and in memory, scaled to
        // exactly the target size, and faded in over 300 ms.
        val defaultOptions = DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .displayer(FadeInBitmapDisplayer(300))
                .build()

        // Decoded images are capped at 480x800 for both caches, with a 2 MB LRU memory cache and 3
        // loader threads. The disk cache is the loader's own, held to 50 MB and 100 files.
        val config = ImageLoaderConfiguration.Builder(context)
                .memoryCacheExtraOptions(480, 800)
                .diskCacheExtraOptions(480, 800, null)
                .threadPoolSize(3)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(
                    LruMemoryCache(2 * 1024 * 1024)
                )
                .memoryCacheSize(2 * 1024 * 1024)
                .memoryCacheSizePercentage(13)
                .diskCacheSize(50 * 1024 * 1024)
                .diskCacheFileCount(100)
                .writeDebugLogs()
                .build()

        // ImageLoader needs this configuration before any load or display call anywhere in the
        // app.
        ImageLoader.getInstance().init(config)
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    private fun initPrefs() {
        // UserManager's static Prefs getters and setters depend on this builder having run. Here
        // the wrapper is set to use the default shared preferences in private mode.
        Prefs.Builder()
                .setContext(applicationContext)
                .setMode(Context.MODE_PRIVATE)
                .setPrefsName(RSVP_PREFS_NAME)
                .setUseDefaultSharedPreference(true)
                .build()
    }

    private fun initAmazonsService() {
        // Initialization is asynchronous and the callback only logs the user state or error, so
        // nothing here waits on it. AWSManager later reads this client's configuration and
        // credentials.
        AWSMobileClient.getInstance().initialize(applicationContext, AWSConfiguration(applicationContext), object : Callback<UserStateDetails> {
            override fun onResult(userStateDetails: UserStateDetails?) {
                Timber.d("AWSMobileClient initialized. User State is " + userStateDetails?.getUserState())
            }

            override fun onError(e: Exception?) {
                Timber.e("AWSMobileClient init error. ${e?.message}")
            }
        })
    }


    private fun startDebugFeatures() {
    }

    companion object {
        const val RSVP_PREFS_NAME = "golden_ring_prefs"
        /**
         * Set in onCreate. Reading it before then throws because it is lateinit.
         */
        lateinit var context: Context
    }
}
