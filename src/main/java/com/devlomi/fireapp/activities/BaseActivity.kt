/*
 * Disposes all Rx subscriptions collected in disposables when the activity is destroyed, and
 * reports app lock as enabled unless a subclass overrides it.
 */
package com.devlomi.fireapp.activities

import androidx.appcompat.app.AppCompatActivity
import io.reactivex.disposables.CompositeDisposable

open class BaseActivity : AppCompatActivity() {
    val disposables = CompositeDisposable()

    open fun isAppLockEnabled(): Boolean = true

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }
}
