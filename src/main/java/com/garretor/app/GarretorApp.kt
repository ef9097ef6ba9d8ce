/*
 * Keeps the running Application object in a companion property that only this class can set,
 * assigned in onCreate.
 */
package com.garretor.app

import android.app.Application

class GarretorApp : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        lateinit var instance: GarretorApp
            private set
    }
}
