// Stand-in for the analytics SDK, which no registry here serves: an event is only logged.
package com.yandex.metrica

import android.util.Log

object YandexMetrica {
    fun reportEvent(eventName: String) = Log.i("YandexMetrica", eventName)
}
