package cc.raltador.morsehub

/** True when the given timestamp is more than one hour before `now`. */
internal class OlderThanAnHour(private val now: Long) : (Long) -> Boolean {
    override fun invoke(timestamp: Long): Boolean {
        return now - timestamp > 3600000L
    }
}
