/*
 * Signs out by clearing every key in the given preferences, saved asynchronously with apply.
 */
package ru.bratanor.carmile.utils

import android.content.SharedPreferences

fun killAuth(sharedPreferences: SharedPreferences) = sharedPreferences.edit().clear().apply()
