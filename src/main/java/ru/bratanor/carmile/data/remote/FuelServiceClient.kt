package ru.bratanor.carmile.data.remote

import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class ServerResponse(val code: Int, val response: Any?)

// A request to the fuel service (here on localhost); its body is read only with 200.
fun fuelServiceRequest(path: String, type: Class<out Array<*>>?, vararg query: Pair<String, String>): ServerResponse {
    val url = URL("http://localhost:8080/stations/$path?" + query.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") })
    val connection = url.openConnection() as HttpURLConnection
    val code = connection.responseCode
    val body = if (code == 200 && type != null) Gson().fromJson(connection.inputStream.reader(), type) else null
    return ServerResponse(code, body?.toList())
}
