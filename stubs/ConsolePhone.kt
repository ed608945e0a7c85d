// The start: a console phone. It runs the app in Robolectric (the app's Android host) against the
// stand-ins: the Relay with one invite, a Computer, and the phone's SMS and contacts stores.
// It shows the screen as text and reads a person's commands from standard input (see README).
package cc.raltador.morsehub.stubs

import cc.raltador.morsehub.Mh1
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    val invite = args.firstOrNull() ?: Mh1.b32(Mh1.random(5)).chunked(4).joinToString("-")   // 40 bits: 8 symbols
    System.setProperty("morsehub.invite", invite)
    System.setProperty("morsehub.port", args.getOrElse(1) { "0" })
    val r = JUnitCore.runClasses(ConsolePhone::class.java)
    r.failures.forEach { println(it.trace) }
    exitProcess(if (r.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class ConsolePhone {
    @Test fun run() {
        val invite = System.getProperty("morsehub.invite")
        val host = Host(invite, port = System.getProperty("morsehub.port").toInt())
        println("Relay: ${host.relay.url}   Invite: MH-$invite")
        host.launch()
        show(host)
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> "); System.out.flush()
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            if (line == "quit") break
            try { if (!command(host, line)) { println("? $line"); continue } }
            catch (e: Exception) { println("! ${e.javaClass.simpleName}: ${e.message}") }
            Thread.sleep(400)        // the relay and the computer answer over the network
            show(host)
        }
        host.close()
    }

    private fun show(host: Host) {
        host.settle()
        println("---- ${host.top?.javaClass?.simpleName ?: "home screen"} ----")
        print(host.screen())
    }

    private fun command(host: Host, line: String): Boolean {
        val w = line.split(Regex("\\s+"), limit = 3)
        val rest = line.substringAfter(' ', "")
        val pc = host.computer
        when (w[0]) {
            "type" -> host.type(w[1].toInt(), w.getOrElse(2) { "" })
            "tap" -> if (!host.tap(rest)) println("no button \"$rest\"")
            "back" -> host.back()
            "allow", "deny" -> host.answer(w[0] == "allow")
            "sms" -> Phone.sms(w[1], w.getOrElse(2) { "" })
            "contact" -> Phone.contact(rest.substringBeforeLast(' '), rest.substringAfterLast(' '))
            "pair" -> println(if (pc.pair(rest)) "computer: paired" else "computer: that code did not work")
            "send" -> println("computer: asked to send, id ${pc.send(w[1], w.getOrElse(2) { "" })}")
            "read" -> pc.read(rest, System.currentTimeMillis())
            "rotate" -> pc.rotate()
            "inbox" -> {
                pc.unwrap()
                val items = pc.inbox()
                println("computer inbox (${items.size}):")
                for ((k, inner) in items) println("  $k $inner")
            }
            "wait" -> host.pass(w[1].toLong())
            else -> return false
        }
        return true
    }
}
