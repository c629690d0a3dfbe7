package com.talneria.shadowsocks.ui

import java.io.Serializable

class ProxyItem : Serializable {

    var primaryKey: String = ""
    var hostIp: String = ""
    var port: String = ""
    var pwd: String = ""
    var hostName: String = ""
    var countryCode: String = ""
    var hostIcon: String = ""
    var level: Int = 1
    var ping: Int = -1
    var socketOk: Boolean = false
    var method: String = ""
    var adType: Boolean = false
    var proxyItemType = 0
    var payLoad: Int = 0

    /**
     * Items with the same primaryKey are equal; otherwise equality falls back to identity.
     * hashCode follows primaryKey, so hashed collections treat equal items as one.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        if (other is ProxyItem) {
            if (this.primaryKey == other.primaryKey) {
                return true
            }
        }
        return super.equals(other)
    }

    override fun hashCode(): Int = primaryKey.hashCode()
}
