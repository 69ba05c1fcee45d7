/*
 * The application: opens the MMKV store that the prefs objects read, then sets up the shared
 * network client on the base URL that ApiConfig gives for this build, debug or release.
 */
package com.example.androidemptyproject

import android.app.Application
import android.content.pm.ApplicationInfo
import com.example.androidemptyproject.net.api.ApiConfig
import com.example.androidemptyproject.net.http.NetworkManager
import com.example.androidemptyproject.util.MmkvBootstrap

class JournalApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Before anything reads JournalPrefs, OnboardingPrefs or UserPrefs.
        MmkvBootstrap.init(this)
        val debuggable = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        NetworkManager.init(this, ApiConfig.currentBaseUrl(debuggable))
    }
}
