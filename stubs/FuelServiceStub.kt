// Stand-in for the remote fuel service: serves stubs/stations.json on localhost:8080.
package stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

object FuelServiceStub {
    val pings = CopyOnWriteArrayList<String>()

    fun start() = HttpServer.create(InetSocketAddress("localhost", 8080), 0).apply {
        val data = JSONObject(File("stubs/stations.json").readText())
        createContext("/stations/") { exchange ->
            val query = exchange.requestURI.query.split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
            val (_, _, stationId, request) = exchange.requestURI.path.split("/")
            val station = data.getJSONObject("stations").optJSONObject(stationId)
            val code = if (query["apiKey"] != data.getString("apiKey")) 401 else if (station == null) 404 else 200
            if (code == 200 && request == "ping") {
                println("ping: station $stationId, column ${query["columnId"]}, fuel ${query["fuelId"]}, service ${query["service"]}"
                    .also { pings.add(it) })
            }
            val body = if (code == 200) station?.optJSONArray(request)?.toString().orEmpty() else ""
            exchange.sendResponseHeaders(code, 0)
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        start()
    }
}
