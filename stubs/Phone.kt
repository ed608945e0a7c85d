// Stand-ins for the phone's own parts under Robolectric: the SMS store (content://sms), the
// contacts store (ContactsContract phones), the "isms" telephony service, and the radio
// (Radio, a shadow of SmsManager): a text sent lands in the SMS store and its sent intent fires.
package cc.raltador.morsehub.stubs

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ContentProvider
import android.content.Context
import android.content.Intent
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.os.Binder
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.telephony.SmsManager
import com.android.internal.telephony.ISms
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowSmsManager

object Phone {
    val SMS: Uri = Uri.parse("content://sms")

    fun install() {
        Radio.reset()
        ShadowServiceManager.addBinderService("isms", ISms::class.java, object : ISms.Default() { override fun asBinder() = Binder() })
        Robolectric.setupContentProvider(SmsStore::class.java, "sms")
        Robolectric.setupContentProvider(ContactsStore::class.java, ContactsContract.AUTHORITY)
    }

    private val resolver get() = RuntimeEnvironment.getApplication().contentResolver

    // A text arrives (type 1, unread) or was sent (type 2); returns its row id.
    fun sms(addr: String, body: String, type: Int = 1, date: Long = System.currentTimeMillis()): Long =
        resolver.insert(SMS, ContentValues().apply {
            put("address", addr); put("body", body); put("date", date); put("type", type); put("read", 0); put("seen", 0)
        })!!.lastPathSegment!!.toLong()

    fun contact(name: String, number: String) {
        resolver.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContentValues().apply {
            put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name); put(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
        })
    }

    // (address, body, read, seen, type) of every text, oldest first.
    fun texts(): List<List<Any>> = resolver.query(SMS, arrayOf("address", "body", "read", "seen", "type"), null, null, "_id")!!.use { c ->
        val out = ArrayList<List<Any>>()
        while (c.moveToNext()) out += listOf(c.getString(0), c.getString(1), c.getInt(2), c.getInt(3), c.getInt(4))
        out
    }
}

// A ContentProvider over one in-memory SQLite table; a path ending in a number is that row.
abstract class TableStore(private val table: String, private val columns: String) : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    abstract val changed: Uri

    override fun onCreate(): Boolean {
        db = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(d: SQLiteDatabase) { d.execSQL("CREATE TABLE $table (_id INTEGER PRIMARY KEY AUTOINCREMENT, $columns)") }
            override fun onUpgrade(d: SQLiteDatabase, o: Int, n: Int) {}
        }.writableDatabase
        return true
    }

    private fun where(uri: Uri, sel: String?): String? =
        uri.lastPathSegment?.toLongOrNull()?.let { id -> "_id = $id" + (sel?.let { " AND ($it)" } ?: "") } ?: sel

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        db.query(table, projection, where(uri, selection), args, null, null, sort)

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = db.insert(table, null, values)
        context!!.contentResolver.notifyChange(changed, null)
        return Uri.withAppendedPath(uri, id.toString())
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int =
        db.update(table, values, where(uri, selection), args).also { if (it > 0) context!!.contentResolver.notifyChange(uri, null) }

    /**
     * A delete notifies no observer, unlike Android's SMS provider, which does.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int = db.delete(table, where(uri, selection), args)
    override fun getType(uri: Uri): String? = null
}

class SmsStore : TableStore("sms", "address TEXT, body TEXT, date INTEGER, type INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0") {
    override val changed: Uri = Phone.SMS
}

class ContactsStore : TableStore("phones", "display_name TEXT, data1 TEXT") {
    override val changed: Uri = ContactsContract.Contacts.CONTENT_URI
}

// The radio: what the app sends lands in the SMS store as a sent row, then its sent intent fires with RESULT_OK.
@Implements(SmsManager::class)
class Radio : ShadowSmsManager() {
    @Implementation
    override fun sendMultipartTextMessage(dest: String?, sc: String?, parts: ArrayList<String>?,
                                          sent: ArrayList<PendingIntent>?, delivery: ArrayList<PendingIntent>?) {
        super.sendMultipartTextMessage(dest, sc, parts, sent, delivery)
        Phone.sms(dest ?: "", parts.orEmpty().joinToString(""), type = 2)
        // Sent intents always get RESULT_OK and delivery intents never fire, unlike SmsManager on
        // a phone, which can report failures and delivery.
        for (pi in sent.orEmpty().filterNotNull()) reports += shadowOf(pi).savedIntent
        if (!busy) next()
    }

    companion object {
        // Sent reports go out one at a time: the app's receiver is one instance.
        private val reports = ArrayDeque<Intent>()
        private var busy = false

        fun reset() { reports.clear(); busy = false }

        private fun next() {
            val i = reports.removeFirstOrNull()
            busy = i != null
            if (i == null) return
            val done = object : BroadcastReceiver() {
                override fun onReceive(c: Context, x: Intent) { Handler(Looper.getMainLooper()).post { next() } }
            }
            RuntimeEnvironment.getApplication().sendOrderedBroadcast(i, null, done, null, Activity.RESULT_OK, null, null)
        }
    }
}
