/*
 * Holds a stream-configuration tree of mount points, each owning transports, servers and ports,
 * and turns it into one playable URL. Callers fill it with create/set/push calls in order:
 * createMountPoint before any mount-point setter, createServer, then createPortWithType,
 * setPortData and pushPort for each port, then pushServer, and finally pushMountPoint; each setter
 * does nothing while its target is null. getStream builds a URL once isSuccessData is true and
 * caches it until setStreamFailed or clear, and each rebuild walks servers, transports and mount
 * points through the private index counters. storeModel and restoreModel round-trip the tree as
 * JSON through PreferenceSettings, and settings itself is never serialized.
 */
package com.sollavo.v2.triton

import androidx.annotation.Keep

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.sollavo.core.utils.Logger
import com.sollavo.v2.common.PreferenceSettings

import java.util.UUID

@Keep
class TritonStreamModel(@Transient private val settings: PreferenceSettings) {

    /**
     * Gate for getStream: while false, no URL is generated and the cached stream value is returned
     * as it is.
     */
    var isSuccessData = false

    var stream = Stream()

    var mountPoints = arrayListOf<Mountpoint>()
    var mountPoint: Mountpoint? = null
    var server: Server? = null
    var transport: Transport? = null

    /**
     * Positions of the next item to take from each list, used like nested loop counters: taking a
     * mount point resets the transport index, and taking a transport resets the server index.
     */
    private var globalMountIndex = 0
    private var globalServerIndex = 0
    private var globalTransportIndex = 0
    private var globalPortIndex = 0

    /**
     * Once it holds a non-empty value, it is reused for every later URL; clear does not reset it.
     */
    private var mountSuffix: String? = ""

    /**
     * Keeps mountPoint, server, transport, isSuccessData and the cached URL text, but the next
     * getStream call regenerates the URL from an empty list unless mount points are pushed again.
     */
    fun clear() {
        globalServerIndex = 0
        globalTransportIndex = 0
        globalMountIndex = 0
        globalPortIndex = 0
        mountPoints.clear()
        stream.isSuccess = false
    }

    fun setSendPageUrl(sendPage: String?) {
        mountPoint?.sendpageUrl = sendPage
    }

    fun setTimeout(timeout: String?) {
        mountPoint?.timeout = timeout
    }

    fun setAuthentication(authentication: String?) {
        mountPoint?.authentication = authentication
    }

    /**
     * The name picks the metadata slot; any other name is silently ignored.
     */
    fun setMetadata(metadata: Metadata.MData, name: String) {
        when (name) {
            "shoutcast-v1" -> mountPoint?.metadata?.shoucastV1 = metadata
            "shoutcast-v2" -> mountPoint?.metadata?.shoucastV2 = metadata
            "sse-sideband" -> mountPoint?.metadata?.sideBand = metadata
        }
    }

    fun pushMetadataWithName(name: String, mountSuffix: String?, streamSuffix: String?, metadataSuffix: String?, isEnabled: Boolean) {
        val metadata = Metadata.MData(isEnabled, mountSuffix, streamSuffix, metadataSuffix)
        when (name) {
            "shoutcast-v1" -> mountPoint?.metadata?.shoucastV1 = metadata
            "shoutcast-v2" -> mountPoint?.metadata?.shoucastV2 = metadata
            "sse-sideband" -> mountPoint?.metadata?.sideBand = metadata
        }
    }

    /**
     * Must run before createAudio, which does nothing while mediFormat is null.
     */
    fun createMediaFormat(container: String? = "", cuepoints: String? = "", trackScheme: String? = "") {
        mountPoint?.mediFormat = MediaFormat(container, cuepoints, trackScheme)
    }

    fun createAudio(index: String? = "", samplerate: String? = "", codec: String? = "", bitrate: String? = "", channels: String? = "") {
        mountPoint?.mediFormat?.audio = Audio(index, samplerate, codec, bitrate, channels)
    }

    fun setBitrate(bitrate: String?) {
        mountPoint?.bitrate = bitrate
    }

    fun setFormat(format: String?) {
        mountPoint?.format = format
    }

    fun setMount(mount: String?) {
        mountPoint?.mount = mount
    }

    fun createMountPoint() {
        mountPoint = Mountpoint()
    }

    /**
     * Adds the same object that mountPoint still refers to, so later setters change the listed
     * entry until createMountPoint replaces it; calling it twice lists the entry twice.
     */
    fun pushMountPoint() {
        mountPoint?.also {
            mountPoints.add(it)

        }
    }

    fun setTransport(transport: String?) {
        this.transport?.transport = transport
    }

    fun createTransportWithSuffix(mountSuffix: String?) {
        transport = Transport().apply {
            this.mountSuffix = mountSuffix
        }
    }

    fun pushTransport() {
        // The argument is evaluated only when a mount point exists, so this throws only if a mount
        // point is current but no transport was created.
        mountPoint?.transports?.add(transport!!)
    }

    fun createServer() {
        server = Server()
    }

    fun createPortWithType(portType: String?) {
        server?.createPortWithType(portType)
    }

    fun setServerIP(ip: String?) {
        // A null ip is ignored and the server keeps its previous value, which defaults to "".
        ip?.also { server?.ip = ip }
    }

    fun setPortData(port: String?) {
        server?.setPortData(port)
    }

    /**
     * Appends directly to the list, bypassing the port being built in Server.port.
     */
    fun setServerPort(port: Server.Port) {
        server?.ports?.add(port)
    }

    fun pushPort() {
        server?.pushPort()
    }

    fun pushServer() {
        server?.also {
            mountPoint?.servers?.add(it)
        }
    }

    fun createStatus() {
        mountPoint?.serverStatus = Status()
    }

    /**
     * Returns true below 400, e.g. "302" gives true and "404" false; null gives false, and
     * non-numeric text throws NumberFormatException. Note that concatenateStream accepts only
     * 200..299.
     */
    fun setStatusCode(statusCode: String?): Boolean {
        mountPoint?.serverStatus?.statusCode = statusCode


        return statusCode?.toInt()?.let { it < 400 } ?: false
    }

    fun setStatusMessage(message: String?) {
        mountPoint?.serverStatus?.statusMessage = message
    }

    fun storeModel() {
        // Gson also writes the private counters and mountSuffix; settings is left out because
        // @Transient makes the field transient.
        val json = Gson().toJson(this)
        settings.storeTritonModel(json)
    }

    fun restoreModel() {
        settings.restoreTritonModel()?.also {
            try {
                val model = Gson().fromJson(it, TritonStreamModel::class.java)
                // Only these fields are copied, so this instance keeps its own counters and
                // mountSuffix; if parsing fails, the error is logged and nothing is changed.
                this.mountPoints = model.mountPoints
                this.mountPoint = model.mountPoint
                this.server = model.server
                this.transport = model.transport
                this.isSuccessData = model.isSuccessData
                this.stream = model.stream
            } catch (e: Exception) {
                Logger.logE("Can't deserialize the triton model form JSON", e)
            }
        }
    }

    // Builds the stream URL from the current mount point, server and port; null unless the status code is 2xx.
    private fun concatenateStream(): String? {
        mountPoint?.let {
            server?.let { server ->
                server.getCorrectPort()?.let { port ->
                    val code = mountPoint!!.serverStatus!!.statusCode!!.toInt()


                    if (code in 200..299) {
                        port.portType?.also { type ->
                            return "$type://${server.ip}:${port.port}/${it.mount}${getMountSuffix()}?${getApplicationID()}"
                        }

                        return "${transport?.mountSuffix}://${server.ip}:${port.port}/${it.mount}${getMountSuffix()}?${getApplicationID()}"
                    }
                }
            }

        }
        // Also reached when the status code is outside 2xx or the server's ports are used up.
        return null
    }

    private fun advanceServer() {
        // Past the end of the list, or with no mount point, server becomes null and the index
        // stays where it is.
        server = mountPoint?.let { it->
            if (globalServerIndex < it.servers.size) {
                val result = it.servers[globalServerIndex]
                globalServerIndex ++
                result
            } else {
                null
            }
        }
    }

    private fun advanceTransport(){
        transport = mountPoint?.let{
           if(globalTransportIndex < it.transports.size) {
               val result = it.transports[globalTransportIndex]
               globalTransportIndex++
               result
            } else {
               null
           }
        }

        // A new transport restarts from the mount point's first server, although that server's
        // port cursor keeps its position.
        transport?.also {
            globalServerIndex = 0
            advanceServer()
        }
    }

    private fun advanceMountPoint() {

        // The index advances only when a mount point was found, so calls after the end keep
        // returning null.
        mountPoint = if (globalMountIndex < mountPoints.size) {
            mountPoints[globalMountIndex]
        } else {
            null
        }
        mountPoint?.also {
            globalMountIndex ++
            globalTransportIndex = 0
            advanceTransport()
        }

    }

    // Tries the current combination first, then falls back to the next server, transport and mount point.
    private fun generateStream(): String {

        // When a mount point is current, it tries up to four candidates: the current combination,
        // the next server, the next transport and the next mount point. Each one that fails moves
        // the search one level outward, and if all fail the result is "".
        mountPoint?.let {
            concatenateStream()?.also {
                if (it.isNotEmpty()) {
                    return it
                }
            }

            advanceServer()
            if (server != null) {
                concatenateStream()?.also {
                    if (it.isNotEmpty()) {
                        return it
                    }
                }
            }

            advanceTransport()
            if (transport != null) {
                concatenateStream()?.also {
                    if (it.isNotEmpty()) {
                        return it
                    }
                }
            }

            advanceMountPoint()
            if (mountPoint != null) {
                concatenateStream()?.also {
                    if (it.isNotEmpty()) {
                        return it
                    }
                }
            }


        } ?: run {
            // With no current mount point, this takes the next listed one, which also selects that
            // mount point's first transport and server.
            advanceMountPoint()
            concatenateStream()?.also {
                if (it.isNotEmpty()){
                    return it
                }
            }

        }

        return ""

    }

    private fun getApplicationID() : String {
        // A fresh random UUID for every built URL, so two URLs for the same server differ in lsid.
        val uuid = UUID.randomUUID().toString()
        return "lsid=app:$uuid"
    }

    /**
     * Until the first generation this returns ""; after setStreamFailed, the next call moves on to
     * the next candidate instead of reusing the cached URL.
     */
    fun getStream(): String {
        if (!stream.isSuccess && isSuccessData) {
            stream.stream = generateStream()
            stream.isSuccess = true


        }


        return stream.stream
    }

    // Resolved once: the transport's suffix, otherwise the shoutcast-v1 metadata suffix.
    private fun getMountSuffix() : String  {
        // Example: transport suffix "" and shoutcast-v1 suffix "X" give "X"; if both are empty, ""
        // is returned and the lookup is repeated on the next call.
        if (mountSuffix.isNullOrEmpty()) {

            mountSuffix = if (transport?.mountSuffix.isNullOrEmpty()) {

                mountPoint?.metadata?.shoucastV1?.mountSuffix ?: ""
            } else transport?.mountSuffix

            Logger.logD("MountSuffix is: ${mountSuffix}")
        }
        return mountSuffix!!

    }

    fun setStreamFailed() {
            stream.isSuccess = false
    }

    class Stream {
        var stream = ""
        var isSuccess = false
    }

    class Server {

        /**
         * Serves both as the port being built and as the cursor read by getCorrectPort; pushPort
         * leaves it null, so the first lookup after building starts at ports[0].
         */
        var port: Port? = null

        @SerializedName("ports")
        var ports = arrayListOf<Port>()

        // Returns the first port on the first call, afterwards the port following the current one.
        fun getCorrectPort(): Port? {
            if (port == null) {
                // Throws IndexOutOfBoundsException when no port was pushed.
                port = ports[0]
            } else {
                val current = port
                // Matches by reference, since Port does not override equals. With ports [a, b],
                // successive calls give a, b, null and then a again.
                ports.forEachIndexed { index, p ->
                    if (p == current) {
                        port = if (index + 1 < ports.size) {
                            ports[index + 1]
                        } else {
                            null
                        }
                    }
                }
            }

            return port
        }

        var ip = ""

        fun createPortWithType(portType: String?) {
            port = Port()
            port?.portType = portType
        }

        /**
         * Clears the slot after adding, so setPortData does nothing until the next
         * createPortWithType.
         */
        fun pushPort() {
            port?.apply {
                ports.add(this)
            }
            port = null
        }

        fun setPortData(portData: String?) {
            this.port?.also {
                portData?.also {
                    this.port?.port = portData
                }
            }


        }


        class Port {
            /**
             * JSON field names are "type" and "content", not the Kotlin property names.
             */
            @SerializedName("type")
            var portType: String? = ""

            @SerializedName("content")
            var port: String? = ""
        }

    }

    class Transport {
        @SerializedName("content")
        var transport: String? = ""

        var mountSuffix: String? = ""
    }

    class Mountpoint {
        var serverStatus: Status? = null
        val transports = arrayListOf<Transport>()
        val metadata = Metadata()

        var mediFormat: MediaFormat? = null
        val servers = arrayListOf<Server>()
        var metrixTag: String? = ""
        var mount: String? = ""
        var format: String? = ""
        var bitrate: String? = ""
        /**
         * These three default to "0" until their setters run.
         */
        var sendpageUrl: String? = "0"
        var timeout: String? = "0"
        var authentication: String? = "0"
    }

    class MediaFormat(var container: String? = "", var cuepoints: String? = "", var trackScheme: String? = "") {

        var audio: Audio? = null
    }

    /**
     * These defaults apply only when Audio is built without arguments; createAudio always passes
     * its own values, which default to "".
     */
    class Audio(
        var index: String? = "0",
        var samplerate: String? = "22050",
        var codec: String? = "mp3",
        var bitrate: String? = "64000",
        var channels: String? = "2"
    )

    class Metadata {
        @SerializedName("shoutcast-v1")
        var shoucastV1: MData? = null

        @SerializedName("shoutcast-v2")
        var shoucastV2: MData? = null

        @SerializedName("sse-sideband")
        var sideBand: MData? = null

        class MData(
            var isEnabled: Boolean = false,
            var mountSuffix: String? = "",
            var streamSuffix: String?,
            var metadataSuffix: String? = ""
        ) {
            /**
             * Prefers mountSuffix, then streamSuffix; null and empty values are skipped alike, and
             * "" is returned if neither has text.
             */
            fun getCorrectSuffix(): String {
                mountSuffix?.let {
                    if (it.isNotEmpty()) {
                        return it
                    }
                }

                streamSuffix?.let {
                    if (it.isNotEmpty()) {
                        return it
                    }
                }

                return ""
            }

        }

    }

    /**
     * JSON field names are "status-code" and "status-message"; the code is kept as text and parsed
     * by setStatusCode and concatenateStream.
     */
    class Status {
        @SerializedName("status-code")
        var statusCode: String? = ""

        @SerializedName("status-message")
        var statusMessage: String? = ""
    }

}
