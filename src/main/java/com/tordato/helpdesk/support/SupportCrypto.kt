package com.tordato.helpdesk.support

import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

/**
 * Сквозное шифрование чата поддержки.
 *
 * Приватный ключ обмена X25519 хранится зашифрованным на ключе, выведенном из
 * идентификаторов устройства (см. [deriveKek]).
 */
object SupportCrypto {

    data class ChatKeyPair(val privateKey: ByteArray, val publicKey: ByteArray) {
        override fun equals(other: Any?) = other is ChatKeyPair &&
            privateKey.contentEquals(other.privateKey) &&
            publicKey.contentEquals(other.publicKey)
        override fun hashCode() = privateKey.contentHashCode() * 31 + publicKey.contentHashCode()
    }

    private const val NONCE_LEN = 12
    private const val GCM_TAG_BITS = 128
    private const val KEK_INFO = "tordato-helpdesk-v1"
    /** Размер кадра вложения: читаем и шифруем потоком, чтобы не грузить файл целиком в RAM. */
    const val FRAME = 1 shl 20

    private val random = SecureRandom()

    /**
     * Слепок устройства для привязки ключа.
     *
     * [drmId] может отсутствовать; тогда [weak] равно true, а KEK выводится
     * только из остальных полей.
     */
    data class DeviceIdentity(
        val manufacturer: String,
        val model: String,
        val device: String,
        val hardware: String,
        val abi: String,
        val androidId: String,
        val drmId: String?,
    ) {
        val weak: Boolean get() = drmId.isNullOrEmpty()
    }

    fun deriveKek(identity: DeviceIdentity): ByteArray {
        val material = listOf(
            identity.manufacturer, identity.model, identity.device, identity.hardware,
            identity.abi, identity.androidId, identity.drmId.orEmpty(),
        ).joinToString("|").toByteArray()
        return hkdf(material, KEK_INFO.toByteArray(), ByteArray(0), 32)
    }

    /** Короткий отпечаток KEK для диагностики привязки (не сам ключ). */
    fun kekId(kek: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(kek).copyOf(8).toHex()

    // --- Ключи X25519 и их хранение ---

    fun generateKeyPair(): ChatKeyPair {
        val private = X25519PrivateKeyParameters(random)
        return ChatKeyPair(private.encoded, private.generatePublicKey().encoded)
    }

    /** Упаковывает приватный ключ в base64-строку (nonce ‖ шифротекст). */
    fun wrapPrivateKey(kek: ByteArray, privateKey: ByteArray): String =
        b64(sealBytes(kek, privateKey, KEK_INFO.toByteArray()))

    fun unwrapPrivateKey(kek: ByteArray, wrapped: String): ByteArray? =
        runCatching { openBytes(kek, unb64(wrapped), KEK_INFO.toByteArray()) }.getOrNull()

    // --- Ключ обмена (root secret) сессии ---

    fun rootSecret(privateKey: ByteArray, peerPublicKey: ByteArray): ByteArray {
        val out = ByteArray(32)
        val agreement = X25519Agreement()
        agreement.init(X25519PrivateKeyParameters(privateKey, 0))
        agreement.calculateAgreement(X25519PublicKeyParameters(peerPublicKey, 0), out, 0)
        return out
    }

    // --- Сообщения ---

    /**
     * Ключ сообщения выводится из root secret по тикету, отправителю и номеру
     * сообщения, поэтому совпадает на обоих концах.
     */
    fun messageKey(root: ByteArray, ticketId: Long, sender: String, seq: Long): ByteArray {
        val info = "msg|$ticketId|$sender|$seq".toByteArray()
        return hkdf(root, info, ByteArray(0), 32)
    }

    /** Шифрует произвольные байты в base64-строку. */
    fun encrypt(root: ByteArray, ticketId: Long, sender: String, seq: Long, plain: ByteArray): String {
        val key = messageKey(root, ticketId, sender, seq)
        return b64(sealBytes(key, plain, aad(ticketId, sender, seq)))
    }

    fun decrypt(root: ByteArray, ticketId: Long, sender: String, seq: Long, cipher: String): ByteArray? =
        runCatching {
            val key = messageKey(root, ticketId, sender, seq)
            openBytes(key, unb64(cipher), aad(ticketId, sender, seq))
        }.getOrNull()

    /** Шифрует двоичный блок тем же ключом сообщения, что и [encrypt]. */
    fun sealBlob(root: ByteArray, ticketId: Long, sender: String, seq: Long, data: ByteArray): ByteArray =
        sealBytes(messageKey(root, ticketId, sender, seq), data, aad(ticketId, sender, seq))

    fun openBlob(root: ByteArray, ticketId: Long, sender: String, seq: Long, data: ByteArray): ByteArray? =
        runCatching { openBytes(messageKey(root, ticketId, sender, seq), data, aad(ticketId, sender, seq)) }.getOrNull()

    // --- Файлы: потоковое шифрование фиксированными кадрами ---
    //
    // Кадры одного вложения связаны AAD с индексом и признаком «последний
    // кадр», поэтому переставить их или подставить кадр из другого тикета
    // нельзя — не пройдёт GCM-тег.

    private fun sealBytes(key: ByteArray, plain: ByteArray, aad: ByteArray): ByteArray {
        val iv = ByteArray(NONCE_LEN).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(GCM_TAG_BITS, iv))
        cipher.updateAAD(aad)
        return iv + cipher.doFinal(plain)
    }

    private fun openBytes(key: ByteArray, blob: ByteArray, aad: ByteArray): ByteArray {
        require(blob.size > NONCE_LEN) { "blob too short" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(GCM_TAG_BITS, blob.copyOf(NONCE_LEN)),
        )
        cipher.updateAAD(aad)
        return cipher.doFinal(blob, NONCE_LEN, blob.size - NONCE_LEN)
    }

    /** Шифрует [input] в [output] кадрами, сообщая прогресс открытым байтам. */
    fun sealStream(
        root: ByteArray,
        ticketId: Long,
        sender: String,
        seq: Long,
        input: InputStream,
        output: OutputStream,
        onProgress: (Long) -> Unit = {},
    ) {
        val key = messageKey(root, ticketId, sender, seq)
        val buf = ByteArray(FRAME)
        var index = 0L
        var read = 0L
        while (true) {
            val n = readFully(input, buf)
            val last = n < buf.size
            val frame = sealBytes(key, buf.copyOf(n), frameAad(ticketId, sender, seq, index, last))
            writeInt32(output, frame.size)
            output.write(frame)
            read += n
            onProgress(read)
            index++
            if (last) break
        }
    }

    /** Расшифровывает кадровый поток; бросает, если кадр переставили, подменили или обрезали. */
    fun openStream(
        root: ByteArray,
        ticketId: Long,
        sender: String,
        seq: Long,
        input: InputStream,
        output: OutputStream,
    ) {
        val key = messageKey(root, ticketId, sender, seq)
        var index = 0L
        var finished = false
        while (!finished) {
            val len = readInt32(input) ?: break
            require(len in 1..FRAME + 64) { "битый кадр вложения" }
            val frame = ByteArray(len)
            require(readFully(input, frame) == len) { "обрезанное вложение" }
            // Признак последнего кадра заранее неизвестен: пробуем сперва
            // «не последний», затем «последний».
            var last = false
            val plain = runCatching {
                openBytes(key, frame, frameAad(ticketId, sender, seq, index, last = false))
            }.getOrElse {
                last = true
                openBytes(key, frame, frameAad(ticketId, sender, seq, index, last = true))
            }
            output.write(plain)
            index++
            finished = last
        }
        require(finished) { "обрезанное вложение" }
    }

    private fun frameAad(ticketId: Long, sender: String, seq: Long, index: Long, last: Boolean) =
        "$ticketId|$sender|$seq|$index|$last".toByteArray(Charsets.UTF_8)

    /** Заполняет [buf]; возвращает сколько реально прочитано (< buf.size — конец потока). */
    private fun readFully(input: InputStream, buf: ByteArray): Int {
        var off = 0
        while (off < buf.size) {
            val n = input.read(buf, off, buf.size - off)
            if (n <= 0) break
            off += n
        }
        return off
    }

    private fun writeInt32(output: OutputStream, value: Int) {
        output.write(byteArrayOf(
            (value ushr 24).toByte(), (value ushr 16).toByte(), (value ushr 8).toByte(), value.toByte(),
        ))
    }

    private fun readInt32(input: InputStream): Int? {
        val bytes = ByteArray(4)
        if (readFully(input, bytes) < 4) return null  // конец потока
        return ((bytes[0].toInt() and 0xFF) shl 24) or ((bytes[1].toInt() and 0xFF) shl 16) or
            ((bytes[2].toInt() and 0xFF) shl 8) or (bytes[3].toInt() and 0xFF)
    }

    private fun aad(ticketId: Long, sender: String, seq: Long) =
        "$ticketId|$sender|$seq".toByteArray()

    // --- HKDF поверх BC Digest ---

    private fun hkdf(ikm: ByteArray, salt: ByteArray, info: ByteArray, len: Int): ByteArray {
        val out = ByteArray(len)
        val generator = HKDFBytesGenerator(SHA256Digest())
        generator.init(HKDFParameters(ikm, salt, info))
        generator.generateBytes(out, 0, len)
        return out
    }

    fun b64(data: ByteArray): String = Base64Compat.encode(data)
    fun unb64(text: String): ByteArray = Base64Compat.decode(text)
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
}
