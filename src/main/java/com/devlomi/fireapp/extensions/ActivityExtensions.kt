/*
 * Shorthand for finishing the activity; it returns what finish returns.
 */
package com.devlomi.fireapp.extensions

import android.app.Activity

fun Activity.closeActivity() = finish()
