package cc.raltador.morsehub

import java.net.URI

/**
 * Pure join-a-hosted-relay logic. No Android deps.
 */
object Onboard {
    const val DEFAULT_RELAY = "https://morsehub.example"

    /** Relays that count as this build's own. */
    private val OWN_RELAYS = setOf(
        "https://morsehub.example",
        "https://morsehub-staging.example")

    /** Base32 minus I L O U. An invite is two groups of four from it. */
    private const val B32 = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
    private val SEPARATORS = Regex("[\\s-]")

    /** Deliberately generous: accept self-hosted relays, reject plaintext. */
    fun cleanRelay(raw: String?): String? {
        val s = raw?.trim()?.trimEnd('/') ?: return DEFAULT_RELAY
        if (s.isEmpty()) return DEFAULT_RELAY
        val u = try {
            URI(s)
        } catch (e: Exception) {
            return null
        }
        if (!"https".equals(u.scheme, ignoreCase = true)) return null
        if (u.host.isNullOrEmpty()) return null
        if (u.rawQuery != null || u.rawFragment != null || u.rawUserInfo != null) return null
        return "https://" + s.substring("https://".length)
    }

    fun isOwnRelay(raw: String?): Boolean =
        raw.isNullOrBlank() || raw.trim().trimEnd('/') in OWN_RELAYS

    /**
     * The invite as typed, into the canonical 4-4 form, or null when it
     * can't be one.
     */
    fun cleanInvite(raw: String?): String? {
        raw ?: return null
        val t = raw.uppercase()
            .replace(SEPARATORS, "")
            .replace('O', '0').replace('I', '1').replace('L', '1')
        val s = if (t.length == 10 && t.startsWith("MH"))
            t.substring(2) else t
        if (s.length != 8 || s.any { it !in B32 }) return null
        return "${s.substring(0, 4)}-${s.substring(4)}"
    }

    /** A register error code, phrased for the user. */
    fun registerError(code: Int, err: String): String = when {
        err == "invite" ->
            "That code did not work. Check it, or ask for a new one."
        err == "rate" || code == 429 ->
            "Too many tries. Wait a minute, then try again."
        err == "full" ->
            "MorseHub is full right now. Reply to your invite email."
        code >= 500 ->
            "MorseHub is having trouble. Try again in a few minutes."
        else -> "Something went wrong (code $code). Try again."
    }

    val PERMS = listOf(
        "android.permission.RECEIVE_SMS",
        "android.permission.READ_SMS",
        "android.permission.SEND_SMS",
        "android.permission.READ_CONTACTS",
        "android.permission.READ_PHONE_STATE",
        "android.permission.READ_CALL_LOG")

    /** The missing permissions as distinct group labels, in the order
     *  Texts, Contacts, Calls. */
    fun permLabels(missing: Collection<String>): List<String> =
        missing.map {
            when (it) {
                "android.permission.READ_CONTACTS" -> "Contacts"
                "android.permission.READ_PHONE_STATE",
                "android.permission.READ_CALL_LOG" -> "Calls"
                else -> "Texts"
            }
        }.distinct().sortedBy { listOf("Texts", "Contacts", "Calls").indexOf(it) }
}
