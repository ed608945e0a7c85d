package cc.raltador.morsehub

// Phone number forms and text fingerprints.
object Text {
    // One form for a number however it is written; a named sender is kept, trimmed and lower-cased.
    fun normAddr(addr: String): String {
        val digits = addr.filter { it.isDigit() }
        if (digits.isEmpty()) return addr.trim().lowercase()
        return (if ('+' in addr) "+" else "") + digits
    }

    // A short stable fingerprint of an address and a text.
    fun fp(addr: String, text: String): String =
        Mh1.b64u(Mh1.sha256("${normAddr(addr)}\n$text".toByteArray(Charsets.UTF_8))).take(16)
}
