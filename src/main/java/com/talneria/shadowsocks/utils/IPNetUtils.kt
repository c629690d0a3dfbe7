/*
 * Measures how reachable a server is and turns the timings into signal levels. Three probes use
 * non-blocking NIO channels polled by a Selector in a time-boxed loop: a UDP datagram timed to its
 * first reply, a TCP connect timed to completion, and a background TCP connect that only logs. Two
 * more run the system ping binary and parse the integer part of the average round-trip time from
 * its output. Each probe opens and closes its own channel, selector or process, so calls share no
 * state and may come in any order. Most failures are printed and become -1, 0 or the lowest level
 * rather than thrown.
 */
package com.talneria.shadowsocks.utils

import android.text.TextUtils
import android.util.Log

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.SocketChannel
import java.util.Collections

object IPNetUtils {

    /**
     * Turns an IPv4 address packed into an Int, high byte first, into an InetAddress; for example
     * 0xC0A80001 becomes 192.168.0.1. Returns null only when getByAddress throws
     * UnknownHostException.
     */
    fun ipIntToInet4Address(ip: Int): InetAddress? {
        val bytes = ByteArray(4)
        writeInt(bytes, 0, ip)
        return try {
            Inet4Address.getByAddress(bytes)
        } catch (e: UnknownHostException) {
            e.printStackTrace()
            null
        }

    }

    /**
     * Writes value into four bytes from offset, most significant first; toByte keeps the low eight
     * bits of each shift. The array needs at least offset + 4 entries.
     */
    fun writeInt(data: ByteArray, offset: Int, value: Int) {
        data[offset] = (value shr 24).toByte()
        data[offset + 1] = (value shr 16).toByte()
        data[offset + 2] = (value shr 8).toByte()
        data[offset + 3] = value.toByte()
    }

    /**
     * Returns the milliseconds from sending a 14-byte probe to the first datagram read back, or -1
     * after about 5 seconds or on a thrown error. Opening the channel or selector happens before
     * the try, so those errors reach the caller.
     */
    @Throws(IOException::class)
    fun pingServerByUDP(ip: String, port: Int): Long {
        val socketAddress = InetSocketAddress(ip, port)
        val socket = DatagramChannel.open()
        val selector = Selector.open()
        var delaytime = -1L
        try {
            val starttime = System.currentTimeMillis()
            socket.configureBlocking(false)
            socket.socket().bind(null)
            // Connecting fixes the peer, so write needs no address and read only takes datagrams
            // from that server.
            socket.connect(socketAddress)

            socket.register(selector, SelectionKey.OP_READ)
            socket.write(convertLong2ByteBuffer(starttime))

            val timeoutTime = System.currentTimeMillis() + 1000 * 5
            while (System.currentTimeMillis() < timeoutTime) {
                // Each wait lasts at most 200 ms, and the read below is tried after every wait
                // whether or not the key was selected.
                selector.select(200)
                selector.selectedKeys().clear()
                // The delay runs until the first reply to the probe arrives.
                if (socket.read(ByteBuffer.allocate(2048)) > 0) {
                    Log.e("fan", "pingServerByUdi")
                    delaytime = System.currentTimeMillis() - starttime
                    break
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        } finally {
            selector.close()
            socket.close()
        }

        return delaytime
    }

    /**
     * Returns the milliseconds a TCP connect to ip:port takes, or -1 if it does not finish within
     * about 1 second or throws. The key watches OP_READ, so a finished connect need not wake the
     * selector; finishConnect is polled after each select of up to 200 ms instead.
     */
    fun testServerBySocket(ip: String, port: Int): Long {
        val socketAddress = InetSocketAddress(ip, port)
        val socket = SocketChannel.open()
        val selector = Selector.open()
        var delaytime = -1L

        try {
            val starttime = System.currentTimeMillis()
            socket.configureBlocking(false)
            socket.connect(socketAddress)

            socket.register(selector, SelectionKey.OP_READ)

            val timeoutTime = System.currentTimeMillis() + 1000 * 1

            while (System.currentTimeMillis() < timeoutTime) {
                selector.select(200)
                selector.selectedKeys().clear()
                // finishConnect throws if the connect failed, which lands in the catch and leaves
                // -1.
                if (socket.isConnectionPending) {
                    socket.finishConnect()
                }
                if (socket.isConnected) {
                    delaytime = System.currentTimeMillis() - starttime
                    break
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        } finally {
            // The channel and selector are always closed here, whether the connect succeeded,
            // timed out or failed.
            selector.close()
            socket.close()
        }

        return delaytime
    }


     fun udpSocketConnect(ip: String, port: Int){
     }


     /**
      * Starts a thread that connects to ip:port within about 5 seconds and logs the connection and
      * any bytes read; the caller gets nothing back. The thread owns its channel and selector, and
      * exceptions are caught and logged.
      */
     public fun socketConnect(ip: String, port: Int){
         Thread {
             Log.e("fan", "SocketConnect:$ip:$port")
             val socketAddress = InetSocketAddress(ip, port)
             val socket = SocketChannel.open()
             val selector = Selector.open()
             try {
                 val starttime = System.currentTimeMillis()
                 socket.configureBlocking(false)
                 socket.connect(socketAddress)

                 socket.register(selector, SelectionKey.OP_READ)

                 val timeoutTime = System.currentTimeMillis() + 1000 * 5
                 // The label lets the inner read loop leave both loops at once.
                 connect@ while (System.currentTimeMillis() < timeoutTime) {
                     selector.select(1000)
                     selector.selectedKeys().clear()
                     Log.e("fan", "aaa.selected:" + socket.isConnectionPending)
                     if (socket.isConnectionPending) {
                         socket.finishConnect()
                     }

                     if (socket.isConnected) {
                         val buffer = ByteBuffer.allocate(2048)
                         var numBytesRead: Int
                         while (true) {
                             numBytesRead = socket.read(buffer)
                             Log.e("fan", "read:$numBytesRead")
                             // A read of zero or less ends the loop, and the channel is closed; -1
                             // means the peer closed, 0 means nothing arrived yet on this
                             // non-blocking channel.
                             if (numBytesRead <= 0) {
                                 Log.e("fan", "isConnected:" + socket.getLocalAddress() + ":" + socket.getRemoteAddress() + ":" + (System.currentTimeMillis() - starttime))
                                 break@connect
                             }

                             buffer.flip()

                             Log.v("fan", "readed:$numBytesRead bytes\n")
                             buffer.clear()
                             socket.close()
                         }
                     }
                 }
             } catch (t: Throwable) {
                 t.printStackTrace()
                 Log.e("fan", "th:$t")
             }
             selector.close()
             socket.close()
         }.start()
     }


    /**
     * Builds the UDP probe: byte 0 is 0x38, bytes 1 to 8 hold the timestamp high byte first, bytes
     * 9 to 13 are zero. Writing through array() leaves position 0 and limit 14, so write sends all
     * 14 bytes.
     */
    private fun convertLong2ByteBuffer(inputParams: Long): ByteBuffer {
        val bytes = longToBytes(inputParams)

        val zeroSuffix = byteArrayOf(0.toByte(), 0.toByte(), 0.toByte(), 0.toByte(), 0.toByte())
        val buffer = ByteBuffer.allocate(1 + bytes.size + zeroSuffix.size)
        val b = buffer.array()

        b[0] = 0x38.toByte()
        System.arraycopy(bytes, 0, b, 1, bytes.size)
        System.arraycopy(zeroSuffix, 0, b, 1 + bytes.size, zeroSuffix.size)
        return buffer
    }

    /**
     * Long.SIZE / Byte.SIZE is 64 / 8 = 8 bytes; the absolute putLong writes big-endian without
     * moving the position.
     */
    private fun longToBytes(x: Long): ByteArray {
        val buffer = ByteBuffer.allocate(java.lang.Long.SIZE / java.lang.Byte.SIZE)
        buffer.putLong(0, x)
        return buffer.array()
    }

   /**
    * Runs one ping with a 3 second deadline and returns the average round-trip time in whole
    * milliseconds, or 0 when no average was found or it would not parse.
    */
   public fun pingHost(ip: String): Int {
        val command = "/system/bin/ping -c 1 -w 3 "
        var process: Process? = null
        var `in`: BufferedReader? = null
        var average = ""
        try {
            process = Runtime.getRuntime().exec(command + ip)
            `in` = BufferedReader(InputStreamReader(process.inputStream))
            var line: String?
            while (true) {
                line = `in`.readLine()
                if (line == null) {
                    break
                }
                if (line.contains("avg")) {
                    // Searching from index 20 skips the slashes in the field names. For rtt
                    // min/avg/max/mdev = 12.345/23.456/34.567/1.234 ms, the slash found is at 29
                    // and the text up to the next dot is 23.
                    val i = line.indexOf("/", 20)
                    average = line.substring(i + 1, line.indexOf(".", i))
                }
            }

        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
        } finally {
            try {
                `in`?.close()
                process?.destroy()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        // ping的状态
        if (TextUtils.isEmpty(average)) {
            return 0
        } else {
            try {
                return Integer.parseInt(average)
            } catch (e: Exception) {
                e.printStackTrace()
                return 0
            }

        }

    }

    /**
     * Pings once with no deadline of its own and maps the average time in milliseconds to a level
     * from 4, fastest, down to 1.
     */
    fun getIPStatusWithPing(ip: String): Int {
        val command = "/system/bin/ping -c 1 "
        var count = 5000
        var process: Process? = null
        var `in`: BufferedReader? = null
        var average = ""
        try {
            process = Runtime.getRuntime().exec(command + ip)
            `in` = BufferedReader(InputStreamReader(process.inputStream))
            var line: String?
            while (true) {
                line = `in`.readLine()
                if (line == null) {
                    break
                }
                if (line.contains("avg")) {
                    val i = line.indexOf("/", 20)
                    average = line.substring(i + 1, line.indexOf(".", i))
                }
            }
            // no average in the output counts as a slow reply
            if (average == "") {
                // With no average found, 5000 is used, which falls in the lowest level below.
                average = "5000"
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                `in`?.close()
                process?.destroy()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        // ping的状态

        try {
            // A failed parse, as when ping could not run, leaves count at 5000, the lowest level.
            count = Integer.valueOf(average)
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }

        // An average of 23 ms gives 4, 2000 gives 3, 3500 gives 2 and the default 5000 gives 1.
        var level = 0
        if (count <= 1500) {
            level = 4
        } else if (count <= 2800) {
            level = 3
        } else if (count <= 4000) {
            level = 2
        } else {
            level = 1
        }
        return level


    }

    /**
     * Any interface that is up, has at least one address and is named tun0 or ppp0 counts as a
     * VPN; an exception while listing interfaces yields false.
     */
    fun  isVPNConnected(): Boolean {
        try {
            val niList = NetworkInterface.getNetworkInterfaces()
            if (niList != null) {
                for (intf in Collections.list(niList)) {
                    if (!intf.isUp || intf.getInterfaceAddresses().size == 0) {
                        continue
                    }
                    Log.e("light", "name=" + intf.name)
                    val name = intf.name
                    if ("tun0" == name || "ppp0" == name) {
                        return true
                    }
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * A delay of 0 counts as no result and gets the lowest level, so 0 and 1500 both give 1 while
     * 600 gives 3.
     */
    fun getVPNServerLevel(delayValue: Int): Int {
        if (delayValue == 0) {
            return 1
        } else {
            return if (delayValue <= 500) {
                4
            } else if (delayValue <= 800) {
                3
            } else if (delayValue <= 1200) {
                2
            } else {
                1
            }
        }
    }

}
