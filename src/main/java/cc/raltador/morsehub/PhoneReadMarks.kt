package cc.raltador.morsehub

/**
 * On-device store of per-conversation read marks, kept in the "rd_marks" pref.
 * The lock serializes every read-modify-write of that pref.
 */
object PhoneReadMarks {
  private const val PREF = "rd_marks"
  private val lock = Any()

  /** Whether marks have ever been saved on this device. */
  fun has(store: Store): Boolean = store.prefs.contains(PREF)

  fun load(store: Store): MutableMap<String, Long> = synchronized(lock) {
    ReadPlan.parseMarks(store.prefs.getString(PREF, null))
  }

  fun save(store: Store, m: Map<String, Long>) = synchronized(lock) {
    store.prefs.edit().putString(PREF, ReadPlan.marksJson(m)).apply()
  }

  /** Raise one conversation's mark to upTo. No-ops when upTo is not above the current value. */
  fun raise(store: Store, key: String, upTo: Long) {
    if (key.isEmpty()) return
    synchronized(lock) {
      val m = ReadPlan.parseMarks(store.prefs.getString(PREF, null))
      if ((m[key] ?: 0L) < upTo) {
        m[key] = upTo
        store.prefs.edit().putString(PREF, ReadPlan.marksJson(m)).apply()
      }
    }
  }

  /** One atomic read-modify-write: f gets the current marks and whether none were saved yet,
   *  and its result is written back. */
  fun update(store: Store, f: (MutableMap<String, Long>, savedAbsent: Boolean) -> Map<String, Long>) {
    synchronized(lock) {
      val saved = !store.prefs.contains(PREF)
      val m = ReadPlan.parseMarks(store.prefs.getString(PREF, null))
      store.prefs.edit().putString(PREF, ReadPlan.marksJson(f(m, saved))).apply()
    }
  }
}
