package cc.raltador.morsehub

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * MorseHub crypto helpers: base64url/base32 codecs, AES-GCM vault records, pair codes and
 * P-256 ECDH key wrapping. Platform: java.security, javax.crypto.
 */
object Mh1 {
    private const val BASE32 = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

    private val rng = SecureRandom()

    // ---- bytes/base64url ----
    fun b64u(b: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    fun unb64u(s: String): ByteArray = Base64.getUrlDecoder().decode(s)

    // ---- base32 (Crockford alphabet) ----
    fun b32(bytes: ByteArray): String {
        val out = StringBuilder(); var bits = 0; var value = 0
        for (byte in bytes) {
            val b = byte.toInt() and 0xff
            value = (value shl 8) or b; bits += 8
            while (bits >= 5) { out.append(BASE32[(value ushr (bits - 5)) and 31]); bits -= 5 }
            // Only the bits not yet emitted are kept, so value stays small and never overflows,
            // however long the input.
            if (bits > 0) value = value and (1 shl bits) - 1 else value = 0
        }
        // A final partial group is left-aligned and zero-filled; 16 bytes (128 bits) give 25 full
        // symbols plus one for the last 3 bits, 26 in all.
        if (bits > 0) out.append(BASE32[(value shl (5 - bits)) and 31])
        return out.toString()
    }
    /**
     * Strips spaces and hyphens so formatted codes decode, and maps look-alike letters to the
     * digits they stand in for.
     */
    fun b32clean(s: String) = s.uppercase().replace(Regex("[\\s-]"), "")
        .replace('O', '0').replace('I', '1').replace('L', '1')
    fun unb32(s: String, n: Int? = null): ByteArray {
        val out = ByteArrayOutputStream(); var bits = 0; var value = 0
        for (c in b32clean(s)) {
            val i = BASE32.indexOf(c); require(i >= 0) { "bad base32" }
            value = (value shl 5) or i; bits += 5
            if (bits >= 8) { out.write((value ushr (bits - 8)) and 0xff); bits -= 8; value = value and (1 shl bits) - 1 }
        }
        // Leftover bits past the last whole byte must be zero, which rejects strings that b32
        // could not have produced.
        require(value == 0) { "bad base32 padding" }
        val bytes = out.toByteArray()
        if (n != null) require(bytes.size == n) { "bad base32 length" }
        return bytes
    }

    // ---- ids / key material ----
    fun random(n: Int) = ByteArray(n).also { rng.nextBytes(it) }
    fun newId(prefix: String = "p") = "$prefix-${b64u(random(16))}"
    /** A 16-byte raw AES key. */
    fun newKeyRaw(): ByteArray = random(16)
    /** 13 random base32 symbols. */
    fun newPairSecret(): String { val b = random(13); return String(CharArray(13) { BASE32[b[it].toInt() and 31] }) }

    fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)
    /**
     * The secret is cleaned first so formatted and plain forms hash alike.
     */
    fun hashSecret(secret: String): String = b64u(sha256(b32clean(secret).toByteArray(Charsets.UTF_8)))

    // ---- AAD + vault codec + GCM ----
    fun aad(uid: String, k: String, id: String, kv: Int): ByteArray =
        "mh1|$uid|$k|$id|$kv".toByteArray(Charsets.UTF_8)

    /** Pad the inner JSON to the next 64-byte boundary with spaces. */
    fun pad(json: String): ByteArray {
        val bytes = json.toByteArray(Charsets.UTF_8)
        // Empty input still yields one 64-byte block; 65 bytes round up to 128.
        val len = maxOf(bytes.size, 1); val padded = ((len + 63) / 64) * 64
        // Spaces are trailing JSON whitespace, so open can strip them with trimEnd before parsing.
        val out = ByteArray(padded) { 0x20 }               // default = spaces
        System.arraycopy(bytes, 0, out, 0, bytes.size)
        return out
    }

    fun gcm(mode: Int, key: ByteArray, iv: ByteArray, aad: ByteArray, data: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // With a 128-bit tag the ciphertext is 16 bytes longer than the input, and decryption
        // throws if the key, iv, AAD or data differ.
        c.init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        c.updateAAD(aad)
        return c.doFinal(data)
    }

    /** Seal a vault record with the raw AES `key`. Returns the record {id,k,kv,iv,ct}. */
    fun seal(key: ByteArray, uid: String, id: String, k: String, kv: Int, innerJson: String, iv: ByteArray = random(12)): JSONObject {
        // The AAD binds uid, k, id and kv, so altering any of them in the stored record makes open
        // fail with a tag error.
        val ct = gcm(Cipher.ENCRYPT_MODE, key, iv, aad(uid, k, id, kv), pad(innerJson))
        return JSONObject().put("id", id).put("k", k).put("kv", kv)
            .put("iv", b64u(iv)).put("ct", b64u(ct))
    }
    /** Open a vault record ({id,k,kv,iv,ct}) with the raw AES `key`. Returns inner JSON. */
    fun open(key: ByteArray, uid: String, rec: JSONObject): JSONObject {
        val id = rec.getString("id"); val k = rec.getString("k"); val kv = rec.getInt("kv")
        val plain = gcm(Cipher.DECRYPT_MODE, key, unb64u(rec.getString("iv")), aad(uid, k, id, kv), unb64u(rec.getString("ct")))
        return JSONObject(String(plain, Charsets.UTF_8).trimEnd(' '))
    }

    // ---- pair code: M1 + secret + base32(keyRaw) + kv symbol ----
    fun makePairCode(secret: String, keyRaw: ByteArray, kv: Int): String {
        // kv must fit in one base32 symbol; 0 is excluded.
        require(kv in 1..31) { "kv out of code range" }
        // With a 13-symbol secret and a 16-byte key the code is 2+13+26+1 = 42 symbols, which
        // formatPairCode splits into seven groups of six.
        return "M1" + b32clean(secret) + b32(keyRaw) + BASE32[kv]
    }
    fun formatPairCode(code: String) = code.chunked(6).joinToString("-")

    // ---- P-256 ECDH key wrap ----
    fun newEcKeyPair(): KeyPair { val g = KeyPairGenerator.getInstance("EC"); g.initialize(ECGenParameterSpec("secp256r1")); return g.generateKeyPair() }

    private val p256: ECParameterSpec by lazy {                      // curve parameters taken from a freshly generated key
        val g = KeyPairGenerator.getInstance("EC"); g.initialize(ECGenParameterSpec("secp256r1"))
        (g.generateKeyPair().public as ECPublicKey).params
    }
    fun pubFromRaw(raw: ByteArray): ECPublicKey {
        // Only uncompressed points are accepted: 0x04, then 32-byte X and Y.
        require(raw.size == 65 && raw[0] == 0x04.toByte()) { "bad P-256 point" }
        val x = BigInteger(1, raw.copyOfRange(1, 33)); val y = BigInteger(1, raw.copyOfRange(33, 65))
        return KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(ECPoint(x, y), p256)) as ECPublicKey
    }
    private fun padTo32(i: BigInteger): ByteArray {
        // BigInteger.toByteArray adds a leading zero sign byte when the top bit is set (33 bytes)
        // and drops leading zeros for small values, so the result is trimmed or left-padded to
        // exactly 32 bytes.
        val raw = i.toByteArray(); if (raw.size == 32) return raw
        return if (raw.size > 32) raw.copyOfRange(raw.size - 32, raw.size) else ByteArray(32 - raw.size) + raw
    }
    fun rawFromPub(pub: ECPublicKey): ByteArray = byteArrayOf(0x04) + padTo32(pub.w.affineX) + padTo32(pub.w.affineY)

    /** HKDF-SHA256 (single block) truncated to a 16-byte key. */
    fun hkdf16(ikm: ByteArray, salt: ByteArray, info: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(salt, "HmacSHA256")); val prk = mac.doFinal(ikm)
        // One HMAC block gives 32 bytes, enough for the 16 kept.
        mac.init(SecretKeySpec(prk, "HmacSHA256")); val okm = mac.doFinal(info + byteArrayOf(1))
        return okm.copyOf(16)
    }

    /** Wrap `keyRaw` for the device whose raw P-256 public key is `devicePubRaw` (65 bytes). */
    fun wrapFor(uid: String, bid: String, kv: Int, keyRaw: ByteArray, devicePubRaw: ByteArray, eph: KeyPair = newEcKeyPair(), iv: ByteArray = random(12)): JSONObject {
        val ka = KeyAgreement.getInstance("ECDH"); ka.init(eph.private); ka.doPhase(pubFromRaw(devicePubRaw), true)
        // The same uid|bid|kv string serves as HKDF info and as GCM AAD, tying both the wrap key
        // and the ciphertext to that target.
        val wrapKey = hkdf16(ka.generateSecret(), "mh1-wrap".toByteArray(Charsets.UTF_8), "mh1|$uid|$bid|$kv".toByteArray(Charsets.UTF_8))
        val aad = "mh1|$uid|$bid|$kv".toByteArray(Charsets.UTF_8)
        val ct = gcm(Cipher.ENCRYPT_MODE, wrapKey, iv, aad, keyRaw)
        return JSONObject().put("bid", bid).put("kv", kv)
            .put("epk", b64u(rawFromPub(eph.public as ECPublicKey)))
            .put("iv", b64u(iv)).put("ct", b64u(ct))
    }

    fun ecParams(): ECParameterSpec = p256
}
