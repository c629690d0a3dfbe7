/*
 * Encrypts and decrypts strings with DES in ECB mode and PKCS5 padding, carrying the ciphertext as
 * Base64 text. The public methods turn text into UTF-8 bytes and call the private encrypt or
 * decode with one of the built-in key strings. They then turn the result back into Base64 or UTF-8
 * text. Failures are printed and returned as null rather than thrown.
 */
package com.talneria.shadowsocks.utils

import android.text.TextUtils
import android.util.Base64
import java.nio.charset.Charset
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec

object DesEcbUtil{


  private val MODE_MAIN  // 算法
  = "DES"
  private val MODE : String  // 转换（transformation）：算法/模式/填充模式
  = "DES/ECB/PKCS5Padding"
  private val CHARSET  // 字符编码
  = "UTF-8"
  private const val key= "DESKEY01"
  private const val key2 = "DESKEY02"
  fun getKey2():String{
    return key2}

  /*
   * 解密
   * @param passwd
   * @param data
   * @return
   */
  private fun decode(passwd: String, data: ByteArray?): ByteArray? {
    try {
      if (TextUtils.isEmpty(passwd)) return null
      // DESKeySpec reads only the first 8 key bytes and throws if there are fewer, which ends in
      // null below.
      val desKey = DESKeySpec(passwd.toByteArray(charset(CHARSET)))
      // 创建密匙工厂
      val keyFactory = SecretKeyFactory.getInstance(MODE_MAIN)
      val secretKey = keyFactory.generateSecret(desKey)
      // 真正开始解密操作
      val encryptCipher = Cipher.getInstance(MODE)
      encryptCipher.init(Cipher.DECRYPT_MODE, secretKey)
      // doFinal throws if the data is not a whole number of 8-byte blocks or the padding does not
      // check out.
      return encryptCipher.doFinal(data)
    } catch (e: Exception) {
      e.printStackTrace()
    }
    return null
  }

  /*
   * 解密
   * @param data
   * @return
   */
  fun decodeValue(data: String?): String? {
    if(data==null)return null
    try {
      return decode(key,Base64.decode(data,Base64.DEFAULT))?.toString(Charsets.UTF_8)
    } catch (e: Exception) {
      e.printStackTrace()
    }
    return null
  }
  fun decodeOldValue(data: String?): String? {
    if(data==null)return null
    try {
      return decode("DESKEY00",Base64.decode(data,Base64.DEFAULT))?.toString(Charsets.UTF_8)
    } catch (e: Exception) {
      e.printStackTrace()
    }
    return null
  }
  fun decodeOVValue(data: String?): String? {
    // There is no null check up front here, so a null input or a null decode result throws inside
    // the try and comes back as null.
    try {
      return decode(key2,Base64.decode(data,Base64.DEFAULT))!!.toString(Charsets.UTF_8)
    } catch (e: Exception) {
      e.printStackTrace()
    }
    return null
  }


  /*
  * 加密
  * @param data
  * @param passwd
  * @return
  */
  private fun encrypt(data: ByteArray, passwd: ByteArray): ByteArray? {
    try {
      val secureRandom = SecureRandom()
      val desKey = DESKeySpec(passwd)
      // 创建密匙工厂
      val keyFactory = SecretKeyFactory.getInstance(MODE_MAIN)
      val secretKey = keyFactory.generateSecret(desKey)
      // 真正开始加密操作
      val encryptCipher = Cipher.getInstance(MODE)
      // ECB takes no IV, so decodeValue can reverse this output with the key alone.
      encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey, secureRandom)

      return encryptCipher.doFinal(data)
    } catch (e: Exception) {
      e.printStackTrace()
    }
    return null
  }

  /*
   * 加密
   * @param data
   * @return
   */
  fun encodeValue(data: String): String? {
    try {
      if (TextUtils.isEmpty(key))
        return null
      // Base64.DEFAULT ends its output with a newline. For example, 8 input bytes pad to 16 cipher
      // bytes, which give 24 Base64 characters plus that newline.
      return encrypt(data.toByteArray(Charset.forName(CHARSET)),key.toByteArray(Charset.forName(CHARSET)))?.let { Base64.encode(it,Base64.DEFAULT).toString(Charsets.UTF_8) }
    } catch (e: Exception) {
      e.printStackTrace()
    }
    return null
  }
}
