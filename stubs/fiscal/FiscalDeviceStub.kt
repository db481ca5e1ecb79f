// Stand-in for a fiscal printer (a device that can't be had here): a TCP server on loopback that
// reads one brand's request frames as the drivers in com.lanlavo.fiscal build them (Datecs group C,
// Daisy, Eltrade, Tremol), answers each with a well-formed reply and no error, numbers the receipts
// it closes and keeps the lines it printed. A fiscal invoice takes its number from the invoice range
// the device keeps (Datecs and Daisy read and set it; it counts up with each invoice closed) and
// prints the buyer it was given; a Daisy invoice receipt is opened by cmd 48 with a last field "I"
// and prints its number, and Daisy refuses the buyer on a receipt not opened as an invoice. A report
// with an option it doesn't know is refused with the brand's syntax-error status; failNext makes it
// answer one Datecs command with an error code. Like a real Daisy, it answers a frame that repeats
// the last one's SEQ and command with the last reply, without running it again; loseNextReply runs
// one Daisy command and sends no reply, and dropLinkAfterClose drops the connection right after the
// next receipt close has been answered.
package stubs.fiscal

import com.lanlavo.fiscal.FiscalBrand
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.charset.Charset
import java.util.Collections
import kotlin.concurrent.thread

class FiscalDeviceStub(private val brand: FiscalBrand) : AutoCloseable {

    val serialNumber = "FD000001"
    val fiscalMemoryNumber = "02000001"

    /**
     * Item names, free texts, payments ("ПЛАЩАНЕ 3.50"), reports ("X ОТЧЕТ") and Datecs service cash
     * moves ("СЛУЖЕБЕН ВНОС 12.50"), in print order; an invoice's buyer ("КУПУВАЧ Фирма ЕИК 201234567")
     * and a Daisy invoice's number ("ФАКТУРА № 0000000042").
     */
    val printed: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** Fiscal receipts closed so far; the last one's number. */
    @Volatile var fiscalReceipts = 0
        private set
    private var allReceipts = 0
    private var receiptOpen = false
    private var invoiceOpen = false
    // The invoice range: its first and last number (0 and 0 until one is set) and the next number.
    private var invoiceStart = 0L
    private var invoiceEnd = 0L
    private var nextInvoice = 1L
    private var failure: Pair<Int, Int>? = null
    // Daisy: the last frame's SEQ and command, and the reply it got; the command whose next reply is lost.
    private var lastFrame: Pair<Byte, Int>? = null
    private var lastReply = ByteArray(0)
    private var lostReply: Int? = null
    // dropLinkAfterClose armed, and set once that close has run: its reply is the link's last.
    private var dropAfterClose = false
    private var hangUp = false

    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort

    init {
        thread(isDaemon = true, name = "fiscal-stub") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) {
                    socket.use { s -> runCatching { serve(s) } }
                }
            }
        }
    }

    /** The next [command] is answered with [code] as a Datecs group C reply's first field. */
    fun failNext(command: Int, code: Int) {
        synchronized(this) { failure = command to code }
    }

    /** The next Daisy [command] is run but its reply is lost: the device sends nothing back. */
    fun loseNextReply(command: Int) {
        synchronized(this) { lostReply = command }
    }

    /**
     * The connection drops right after the next receipt close has run and been answered: the host
     * reads that reply, and its next command fails on the link.
     */
    fun dropLinkAfterClose() {
        synchronized(this) { dropAfterClose = true }
    }

    override fun close() = server.close()

    private enum class Op { OPEN, SALE, TEXT, PAY, CLOSE, CANCEL, REPORT, NON_FISCAL_OPEN, NON_FISCAL_CLOSE, INFO, NUMBERS, LAST, CASH, INVOICE_RANGE, BUYER }

    // The command codes each driver sends for the jobs it runs; any other command is answered plainly.
    // Tremol's invoice receipt opens with the buyer's fields (0x30); Eltrade has no invoice range.
    private val ops: Map<Int, Op> = when (brand) {
        // Datecs 0x2B opens a storno receipt, which then goes on as a fiscal receipt does.
        FiscalBrand.DATECS -> mapOf(
            0x30 to Op.OPEN, 0x2B to Op.OPEN, 0x31 to Op.SALE, 0x36 to Op.TEXT, 0x2A to Op.TEXT, 0x35 to Op.PAY,
            0x38 to Op.CLOSE, 0x3C to Op.CANCEL, 0x45 to Op.REPORT, 0x26 to Op.NON_FISCAL_OPEN,
            0x27 to Op.NON_FISCAL_CLOSE, 0x5A to Op.INFO, 0x4C to Op.LAST, 0x46 to Op.CASH,
            0x42 to Op.INVOICE_RANGE, 0x39 to Op.BUYER,
        )
        FiscalBrand.DAISY -> mapOf(
            48 to Op.OPEN, 52 to Op.SALE, 54 to Op.TEXT, 42 to Op.TEXT, 53 to Op.PAY, 56 to Op.CLOSE,
            130 to Op.CANCEL, 69 to Op.REPORT, 38 to Op.NON_FISCAL_OPEN, 39 to Op.NON_FISCAL_CLOSE,
            90 to Op.INFO, 113 to Op.LAST, 66 to Op.INVOICE_RANGE, 57 to Op.BUYER,
        )
        FiscalBrand.ELTRADE -> mapOf(
            0x90 to Op.OPEN, 0x31 to Op.SALE, 0x36 to Op.TEXT, 0x2A to Op.TEXT, 0x35 to Op.PAY,
            0x38 to Op.CLOSE, 0x3C to Op.CANCEL, 0x45 to Op.REPORT, 0x26 to Op.NON_FISCAL_OPEN,
            0x27 to Op.NON_FISCAL_CLOSE, 0x5A to Op.INFO, 0x71 to Op.LAST, 0x39 to Op.BUYER,
        )
        FiscalBrand.TREMOL -> mapOf(
            0x30 to Op.OPEN, 0x31 to Op.SALE, 0x37 to Op.TEXT, 0x35 to Op.PAY, 0x38 to Op.CLOSE,
            0x39 to Op.CANCEL, 0x7C to Op.REPORT, 0x2E to Op.NON_FISCAL_OPEN, 0x2F to Op.NON_FISCAL_CLOSE,
            0x21 to Op.INFO, 0x60 to Op.NUMBERS, 0x71 to Op.LAST,
        )
    }

    private fun serve(socket: Socket) {
        val input = socket.getInputStream()
        val output = socket.getOutputStream()
        while (true) {
            val first = input.read()
            if (first < 0) return
            val reply = when {
                brand == FiscalBrand.DATECS && first == 0x01 -> datecs(input)
                brand == FiscalBrand.TREMOL && first == 0x09 -> byteArrayOf(0x40) // ping: '@' ready
                brand == FiscalBrand.TREMOL && first == 0x02 -> tremol(readUntil(input, 0x0A))
                (brand == FiscalBrand.DAISY || brand == FiscalBrand.ELTRADE) && first == 0x01 ->
                    daisyOrEltrade(readUntil(input, 0x03))
                else -> continue
            }
            val drop = synchronized(this) { hangUp.also { hangUp = false } }
            if (drop) {
                // The reply goes out at once, then the link is reset (not closed in order), so the
                // host's next write fails instead of waiting for an answer that can't come.
                socket.tcpNoDelay = true
                socket.setSoLinger(true, 0)
            }
            output.write(reply)
            output.flush()
            if (drop) return
        }
    }

    /** The reply's data text (null: a Tremol ACK) and whether the command was refused as malformed. */
    private class Answer(val data: String?, val rejected: Boolean)

    /** Device state and printed lines for one command. */
    private fun execute(command: Int, data: String): Answer = synchronized(this) {
        var rejected = false
        when (ops[command]) {
            Op.OPEN -> {
                receiptOpen = true
                // Tremol's invoice receipt: op;pass;0;0;3;company;MOL;VAT number;BULSTAT;address;...
                val fields = data.split(';')
                invoiceOpen = brand == FiscalBrand.TREMOL && fields.getOrNull(4) == "3"
                if (invoiceOpen) buyer(fields[5], fields[8])
                // Daisy's invoice receipt: op,pass,till or UNP,I; it takes the range's next number.
                if (brand == FiscalBrand.DAISY && data.substringAfterLast(',') == "I") {
                    invoiceOpen = true
                    printed += "ФАКТУРА № " + nextInvoice.toString().padStart(10, '0')
                }
            }
            Op.SALE -> printed += data.substringBefore('\t').substringBefore(';').trim()
            Op.TEXT -> printed += data.substringBefore('\t').trim()
            Op.PAY -> Regex("""\d+(\.\d+)?""").findAll(data).lastOrNull()?.let {
                printed += "ПЛАЩАНЕ " + BigDecimal(it.value).setScale(2, RoundingMode.HALF_UP).toPlainString()
            }
            Op.CLOSE -> {
                if (invoiceOpen) nextInvoice++
                receiptOpen = false; invoiceOpen = false; fiscalReceipts++; allReceipts++
                hangUp = dropAfterClose; dropAfterClose = false
            }
            Op.CANCEL -> { receiptOpen = false; invoiceOpen = false }
            // Read with no data; "start,end" (Daisy) or "start TAB end" (Datecs) sets the range.
            Op.INVOICE_RANGE -> Regex("""\d+""").findAll(data).map { it.value.toLong() }.toList()
                .takeIf { it.size >= 2 }?.let { invoiceStart = it[0]; invoiceEnd = it[1]; nextInvoice = it[0] }
            // Datecs and Daisy: seller, receiver, company, address 1 and 2, tax type, BULSTAT, VAT number;
            // Eltrade: BULSTAT, seller, receiver, company, VAT number, address. Daisy takes the buyer
            // only on a receipt opened as an invoice.
            Op.BUYER -> if (brand == FiscalBrand.DAISY && !invoiceOpen) {
                rejected = true
            } else {
                invoiceOpen = true
                data.split('\t').let { if (brand == FiscalBrand.ELTRADE) buyer(it[3], it[0]) else buyer(it[2], it[6]) }
            }
            Op.REPORT -> reportKind(data)?.let { printed += "$it ОТЧЕТ" } ?: run { rejected = true }
            Op.NON_FISCAL_CLOSE -> allReceipts++
            // Datecs group C: "0" (in) or "1" (out), TAB, the amount.
            Op.CASH -> data.split('\t').let { printed += (if (it[0] == "1") "СЛУЖЕБЕН ИЗНОС " else "СЛУЖЕБЕН ВНОС ") + it[1] }
            else -> Unit
        }
        Answer(replyData(ops[command]), rejected)
    }

    private fun buyer(company: String, bulstat: String) {
        printed += "КУПУВАЧ ${company.trim()} ЕИК ${bulstat.trim()}"
    }

    // The daily report's option as each driver sends it: Datecs "X\t"/"Z\t", Tremol "X"/"Z", Daisy and
    // Eltrade "0" for Z and "1"/"2" for X.
    private fun reportKind(data: String): String? = when (brand) {
        FiscalBrand.DATECS, FiscalBrand.TREMOL -> data.substringBefore('\t').takeIf { it == "X" || it == "Z" }
        else -> when (data) {
            "0" -> "Z"
            "1", "2" -> "X"
            else -> null
        }
    }

    private fun replyData(op: Op?): String? = when (brand) {
        // Group C: the first TAB field is the error code.
        FiscalBrand.DATECS -> when (op) {
            Op.OPEN -> "0\t$allReceipts"
            Op.CLOSE -> "0\t$fiscalReceipts"
            Op.LAST -> "0\t0\t$fiscalReceipts"
            Op.INVOICE_RANGE -> "0\t$invoiceStart\t$invoiceEnd\t$nextInvoice"
            Op.INFO -> "$serialNumber,1.00,01Jan25,12:00,FP-700X,$fiscalMemoryNumber"
            else -> "0"
        }
        FiscalBrand.DAISY -> when (op) {
            Op.OPEN -> "$allReceipts,$fiscalReceipts"
            Op.CLOSE -> "$fiscalReceipts,$allReceipts"
            Op.LAST -> "$fiscalReceipts"
            Op.INFO -> "$serialNumber,1.00,01Jan25,12:00,$fiscalMemoryNumber,Compact M"
            Op.INVOICE_RANGE -> "$invoiceStart\t$invoiceEnd\t$nextInvoice"
            Op.PAY -> "R0.00"
            else -> ""
        }
        FiscalBrand.ELTRADE -> when (op) {
            Op.OPEN, Op.CLOSE -> "$allReceipts,$fiscalReceipts"
            Op.LAST -> "$fiscalReceipts"
            Op.INFO -> "A3,ONLINE_BG,1.00 01Jan25 12:00,FFFF,00,$serialNumber,$fiscalMemoryNumber"
            Op.PAY -> "R0.00"
            else -> ""
        }
        // Tremol answers reads with a data frame and every other command with an ACK (null).
        FiscalBrand.TREMOL -> when (op) {
            Op.INFO -> "M20;1.00;01Jan25;TREMOL M20;BG;"
            Op.NUMBERS -> "$serialNumber;$fiscalMemoryNumber"
            Op.LAST -> "$fiscalReceipts"
            else -> null
        }
    }

    // 01 LEN(4) SEQ CMD(4) DATA 05 BCC(4) 03 -> ACK 01, then LEN(4) SEQ CMD(4) DATA 04 STATUS(8) 05 BCC(4) 03.
    private fun datecs(input: InputStream): ByteArray {
        val header = ByteArray(9).also { readFully(input, it) }
        val command = nibbles(header, 5)
        val data = ByteArray(nibbles(header, 0) - 42).also { readFully(input, it) }
        readFully(input, ByteArray(6))
        val failed = synchronized(this) { failure?.takeIf { it.first == command }?.also { failure = null } }
        val answer = if (failed != null) Answer("${failed.second}", false) else execute(command, decode(data))
        val payload = encode(answer.data.orEmpty())
        val status = status(8, if (answer.rejected) 0x01 else 0) // syntax error
        return islReply(toNibbles(payload.size + 51) + header.copyOfRange(4, 9), payload, status)
    }

    // 01 LEN SEQ CMD DATA 05 BCC(4) 03 -> 01 LEN SEQ CMD DATA 04 STATUS(6) 05 BCC(4) 03.
    private fun daisyOrEltrade(frame: ByteArray): ByteArray = synchronized(this) {
        val seq = frame[1]
        val command = frame[2].toInt() and 0xFF
        // Daisy: a frame with the last one's SEQ and command is the host repeating a command whose
        // reply it didn't get; it gets that reply again, and the command doesn't run twice.
        if (brand == FiscalBrand.DAISY && lastFrame == seq to command) return lastReply
        val answer = execute(command, decode(frame.copyOfRange(3, frame.indexOf(0x05))))
        val payload = encode(answer.data.orEmpty())
        // Syntax error, and on Eltrade also its "general error" bit.
        val status = status(6, if (!answer.rejected) 0 else if (brand == FiscalBrand.ELTRADE) 0x21 else 0x01)
        // Daisy reads bit 0x08 of the last byte as "fiscalized".
        if (brand == FiscalBrand.DAISY) status[5] = (0x80 or 0x08).toByte()
        val reply = islReply(byteArrayOf((payload.size + 0x2B).toByte(), seq, command.toByte()), payload, status)
        if (brand != FiscalBrand.DAISY) return reply
        lastFrame = seq to command
        lastReply = reply
        // A lost reply: the command has run, nothing goes back.
        if (lostReply == command) ByteArray(0).also { lostReply = null } else reply
    }

    /** Status bytes with bit 7 set, byte 0 carrying [errorBits] and byte 2 the "receipt open" bit. */
    private fun status(size: Int, errorBits: Int): ByteArray = ByteArray(size) { 0x80.toByte() }.also {
        it[0] = (0x80 or errorBits).toByte()
        if (receiptOpen) it[2] = (0x80 or 0x08).toByte()
    }

    /** 01, header, data, 04, status, 05, the sum of all after 01 as four nibbles, 03. */
    private fun islReply(header: ByteArray, payload: ByteArray, status: ByteArray): ByteArray {
        val body = header + payload + 0x04 + status + 0x05
        return byteArrayOf(0x01) + body + toNibbles(body.sumOf { it.toInt() and 0xFF }) + 0x03
    }

    // 02 LEN SEQ CMD DATA CS(2) 0A -> data frame 02 LEN SEQ CMD DATA CS(2) 0A, or ACK 06 SEQ '0' '0' CS(2) 0A.
    private fun tremol(frame: ByteArray): ByteArray {
        val seq = frame[1]
        val command = frame[2].toInt() and 0xFF
        val answer = execute(command, decode(frame.copyOfRange(3, frame.size - 3)))
        val data = answer.data
        val body = if (data == null) {
            // Command status '4': syntax error.
            byteArrayOf(seq, 0x30, if (answer.rejected) 0x34 else 0x30)
        } else {
            val payload = encode(data)
            byteArrayOf((payload.size + 0x23).toByte(), seq, command.toByte()) + payload
        }
        val xor = body.fold(0) { acc, b -> acc xor (b.toInt() and 0xFF) }
        val checksum = byteArrayOf((((xor shr 4) and 0x0F) + 0x30).toByte(), ((xor and 0x0F) + 0x30).toByte())
        return byteArrayOf(if (data == null) 0x06 else 0x02) + body + checksum + 0x0A
    }

    /** The bytes after the frame's first byte, up to and including [end]. */
    private fun readUntil(input: InputStream, end: Int): ByteArray {
        val out = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            require(b >= 0) { "connection closed" }
            out.write(b)
            if (b == end) return out.toByteArray()
        }
    }

    private fun readFully(input: InputStream, into: ByteArray) {
        var offset = 0
        while (offset < into.size) {
            val n = input.read(into, offset, into.size - offset)
            require(n >= 0) { "connection closed" }
            offset += n
        }
    }

    private fun nibbles(bytes: ByteArray, at: Int): Int =
        (0 until 4).fold(0) { acc, i -> (acc shl 4) or ((bytes[at + i] - 0x30) and 0x0F) }

    private fun toNibbles(value: Int): ByteArray = ByteArray(4) { i -> (((value shr (12 - 4 * i)) and 0x0F) + 0x30).toByte() }

    private fun encode(text: String): ByteArray = text.toByteArray(cp1251)

    private fun decode(bytes: ByteArray): String = String(bytes, cp1251)

    private companion object {
        val cp1251: Charset = Charset.forName("windows-1251")
    }
}
