/*
 * Builds the user-facing view of a failed offline outbox entry and sorts raw sync error text into
 * categories. Every check trims and lowercases the error, treats null as an empty string, and
 * looks for fixed Bulgarian or English substrings. These cover numbering mismatches, documents
 * that already exist, missing documents, network interruptions and HTTP failures. toDisplayItem is
 * the entry point. It resolves the kind, takes a reason and advice pair from explain, builds a
 * document label from the payload JSON with Gson, formats the creation time, and adds three flags
 * computed from the same raw error. The object keeps no mutable state; its two maps are read-only
 * lookups keyed by kind.
 */
package com.lanlavo.fastpos.data.local.offline

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanlavo.fastpos.data.model.CreateDeliveryInvoiceReceiptRequestDTO
import com.lanlavo.fastpos.data.model.CreateOperationDTO
import com.lanlavo.fastpos.data.model.OfflineCreditNoteInvoiceOutboxPayload
import com.lanlavo.fastpos.data.model.OfflineFavoriteOutboxPayload
import com.lanlavo.fastpos.data.model.OfflineInvoiceOutboxPayload
import com.lanlavo.fastpos.data.model.OfflineOutboxKind
import com.lanlavo.fastpos.data.model.OfflinePartnerOutboxPayload
import com.lanlavo.fastpos.data.model.SettlePaymentsRequestDTO

import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object OfflineSyncErrorMessage {

    /**
     * Short display names per outbox kind; a kind without an entry is shown by its enum constant
     * name through kindLabel.
     */
    private val KIND_LABELS = mapOf(
        OfflineOutboxKind.PARTNER to "Партньор",
        OfflineOutboxKind.FAVORITE to "Любима стока",
        OfflineOutboxKind.DELIVERY to "Доставка",
        OfflineOutboxKind.SALE to "Продажба",
        OfflineOutboxKind.STORNO to "Сторно",
        OfflineOutboxKind.CREDIT to "Кредитно известие",
        OfflineOutboxKind.INVOICE to "Фактура",
        OfflineOutboxKind.CREDIT_NOTE_INVOICE to "КИ (фактура)",
        OfflineOutboxKind.SETTLEMENT to "Разплащане",
        OfflineOutboxKind.FISCAL_ECR to "Фискален бон (ECR)",
        OfflineOutboxKind.DELIVERY_INVOICE to "Получена фактура",
    )

    /**
     * Warning shown before an entry is discarded from the queue, keyed by kind; a kind without an
     * entry gets the generic text in discardWarning.
     */
    private val DISCARD_WARNINGS = mapOf(
        OfflineOutboxKind.PARTNER to
            "Партньорът няма да се създаде в Microinvest. " +
            "Документите с този клиент може да не се качат.",
        OfflineOutboxKind.FAVORITE to
            "Промяната на Любими няма да се запише в Microinvest.",
        OfflineOutboxKind.SALE to
            "Продажбата ще изчезне от локалните справки. Свързаното разплащане в опашката също ще бъде премахнато. " +
            "Наличността няма да се коригира автоматично — проверете склада в Microinvest.",
        OfflineOutboxKind.DELIVERY to
            "Доставката ще изчезне от локалните справки. " +
            "Наличността няма да се коригира автоматично.",
        OfflineOutboxKind.STORNO to
            "Сторното ще изчезне от локалните справки. " +
            "Проверете данните в Microinvest.",
        OfflineOutboxKind.CREDIT to
            "Кредитното известие ще изчезне от локалните справки.",
        OfflineOutboxKind.INVOICE to
            "Опитът за фактуриране ще бъде премахнат. " +
            "Продажбата остава без издадена фактура.",
        OfflineOutboxKind.CREDIT_NOTE_INVOICE to
            "Опитът за КИ фактура ще бъде премахнат.",
        OfflineOutboxKind.SETTLEMENT to
            "Разплащането няма да се изпрати. Документът остава неплатен в Microinvest.",
        OfflineOutboxKind.FISCAL_ECR to
            "Записът за фискален бон (ECRReceipts) няма да се изпрати в Microinvest.",
        OfflineOutboxKind.DELIVERY_INVOICE to
            "Регистрацията на получена фактура ще бъде премахната.",
    )

    fun kindLabel(kind: OfflineOutboxKind): String =
        KIND_LABELS[kind] ?: kind.name

    fun discardWarning(kind: OfflineOutboxKind): String =
        DISCARD_WARNINGS[kind] ?: "Записът ще бъде премахнат от опашката за синхронизация."

    /**
     * True only when the mismatch phrase appears together with one of the three requested-number
     * field names. Null or blank input gives false. Lowercasing makes the field names
     * case-insensitive, so "REQUESTED_ACCT ... не съвпада" also matches.
     */
    fun isNumberingError(raw: String?): Boolean {
        val s = raw?.trim().orEmpty().lowercase()
        return (s.contains("requested_acct") && s.contains("не съвпада")) ||
            (s.contains("requested_invoice_number") && s.contains("не съвпада")) ||
            (s.contains("requested_credit_note_number") && s.contains("не съвпада"))
    }

    /**
     * The field name must appear first, so a bare "already exists" about something else returns
     * false. Either the Bulgarian or the English phrase then confirms the match.
     */
    fun isRequestedAcctAlreadyExistsError(raw: String?): Boolean {
        val s = raw?.trim().orEmpty().lowercase()
        if (!s.contains("requested_acct")) return false
        return s.contains("вече съществува") || s.contains("already exists")
    }

    /**
     * The English clause is loose: "already" anywhere plus "invoic" anywhere matches "invoice",
     * "invoiced" or "invoicing", even when the two words are far apart.
     */
    fun isSaleAlreadyInvoicedError(raw: String?): Boolean {
        val s = raw?.trim().orEmpty().lowercase()
        return s.contains("вече е фактурирана") ||
            (s.contains("already") && s.contains("invoic"))
    }

    /**
     * The second clause matches any text that contains both "кредитно" and "вече" in any order,
     * not only the exact first phrase.
     */
    fun isCreditNoteAlreadyIssuedError(raw: String?): Boolean {
        val s = raw?.trim().orEmpty().lowercase()
        return s.contains("вече има издаден документ") ||
            (s.contains("кредитно") && s.contains("вече"))
    }

    fun isDeliveryInvoiceAlreadyRegisteredError(raw: String?): Boolean {
        val s = raw?.trim().orEmpty().lowercase()
        return s.contains("вече е регистрирана") ||
            s.contains("вече има регистрирана фактура")
    }

    /** Преходно прекъсване на връзката (Wi‑Fi, сървър), разпознато по текста на грешката. */
    fun isTransientSyncInterruption(raw: String?): Boolean {
        // An empty string returns false at once. Otherwise any one of the listed network phrases,
        // such as "read timed out", counts as a transient interruption.
        val s = raw?.trim().orEmpty().lowercase()
        if (s.isEmpty()) return false
        return s.contains("timeout") ||
            s.contains("timed out") ||
            s.contains("failed to connect") ||
            s.contains("connection reset") ||
            s.contains("connection refused") ||
            s.contains("broken pipe") ||
            s.contains("unable to resolve") ||
            s.contains("unknown host") ||
            s.contains("network is unreachable") ||
            s.contains("software caused connection abort") ||
            s.contains("stream was reset") ||
            s.contains("unexpected end of stream")
    }

    /**
     * Walks the cause chain from the given throwable and stops at the first level that matches by
     * type or by message. A null throwable returns false. The type list accepts every
     * InterruptedIOException and every SocketException, including subclasses. Example: a wrapper
     * exception whose cause is UnknownHostException returns true on the second pass of the loop.
     */
    fun isTransientSyncInterruption(error: Throwable?): Boolean {
        var current: Throwable? = error
        while (current != null) {
            when (current) {
                is SocketTimeoutException,
                is InterruptedIOException,
                is ConnectException,
                is UnknownHostException,
                is NoRouteToHostException,
                is SocketException,
                -> return true
            }
            // For an IOException this message check gives the same result as the unconditional
            // check on the next line, which matches by message for any throwable type.
            if (current is IOException && isTransientSyncInterruption(current.message)) return true
            if (isTransientSyncInterruption(current.message)) return true
            current = current.cause
        }
        return false
    }

    /** Несъвпадащ номер на фактура/КИ — само за фактури и КИ фактури. */
    fun isInvoiceGapSyncError(raw: String?, kind: OfflineOutboxKind): Boolean {
        // Three gates run in order: a numbering error, then an invoice-type kind, then an invoice
        // or credit-note number field. Example: "requested_acct не съвпада" with kind INVOICE
        // passes the first two gates but fails the third, so it returns false.
        if (!isNumberingError(raw)) return false
        if (kind != OfflineOutboxKind.INVOICE && kind != OfflineOutboxKind.CREDIT_NOTE_INVOICE) return false
        val s = raw?.trim().orEmpty().lowercase()
        return s.contains("requested_invoice_number") ||
            s.contains("requested_credit_note_number")
    }

    /** Грешка в номерацията или ненамерен документ при фактура, КИ фактура или разплащане. */
    fun needsOutboxRenumbering(raw: String?, kind: OfflineOutboxKind): Boolean {
        // A numbering mismatch returns true for any kind. A "not found" message returns true only
        // for the three listed kinds. Example: "Document not found" with kind SALE returns false.
        if (isNumberingError(raw)) return true
        val s = raw?.trim().orEmpty().lowercase()
        if (!s.contains("не е намерена") && !s.contains("not found")) return false
        return kind == OfflineOutboxKind.INVOICE ||
            kind == OfflineOutboxKind.CREDIT_NOTE_INVOICE ||
            kind == OfflineOutboxKind.SETTLEMENT
    }

    /**
     * Maps raw error text to a (reason, advice) pair for display. The first matching branch wins,
     * so the order matters. Example: "HTTP 500: Execution Timeout Expired" lowercases to text
     * containing "execution timeout" and gets the SQL-timeout pair, not the HTTP 500 one. Null or
     * whitespace input reaches the final else branch.
     */
    fun explain(raw: String?): Pair<String, String> {
        val s = raw?.trim().orEmpty()
        val l = s.lowercase()
        return when {
            // This branch is checked before the invoice and credit-note number branches. A message
            // that names requested_acct and also another number field therefore gets the
            // document-number text.
            l.contains("requested_acct") && l.contains("не съвпада") ->
                "Номерът на документа не съвпада с очаквания в Microinvest." toDetail
                    "Натиснете „Синхронизирай броячите“, после „Изпращане на операции“ " +
                    "(номерата на документите не се променят)."
            l.contains("requested_acct") &&
                (l.contains("вече съществува") || l.contains("already exists")) ->
                "Документът вече е записан в Microinvest." toDetail
                    "Натиснете „Опитай отново“ / „Изпращане на операции“ — записът ще се маркира като изпратен без дубликат."
            // This covers the "already invoiced / registered / issued" phrases. The English
            // "already … invoic" form accepted by isSaleAlreadyInvoicedError is not listed here,
            // so such text falls to a later branch.
            l.contains("вече е фактурирана") ||
                l.contains("вече има регистрирана фактура") ||
                l.contains("вече е регистрирана") ||
                l.contains("вече има издаден документ") ->
                "Фактурата/документът вече е в Microinvest (вероятно след прекъсване на връзката)." toDetail
                    "Натиснете „Опитай отново“ — записът ще се маркира като изпратен, без да се създава дубликат."
            l.contains("requested_invoice_number") && l.contains("не съвпада") ->
                "Номерът на фактурата не съвпада с очаквания в Microinvest." toDetail
                    "Ако номерът вече е отпечатан за клиента — „Позволи Синхронизация“. " +
                        "Иначе — „Синхронизирай броячите“, после „Изпращане на операции“."
            l.contains("requested_credit_note_number") && l.contains("не съвпада") ->
                "Номерът на кредитното известие не съвпада с очаквания." toDetail
                    "Ако номерът вече е отпечатан — „Позволи Синхронизация“. Иначе — „Синхронизирай броячите“, после „Изпращане на операции“."
            // The two settlement-specific phrases are checked before the generic "не е намерена" /
            // "not found" branch so they get their own advice.
            l.contains("не е качен в microinvest") ->
                "Разплащането сочи документ, който още не е в Microinvest." toDetail
                    "Качете първо продажбата/доставката, или премахнете разплащането от опашката."
            l.contains("не съществува в operations") ->
                "Разплащането сочи несъществуващ документ в Microinvest." toDetail
                    "Премахнете разплащането от опашката — продажбата/доставката липсва в базата."
            l.contains("няма разплащане") ->
                "Фактурата изискваше разплащане, което още не е в Microinvest." toDetail
                    "При фактура на кредит изберете начин на плащане (не „Според разплащането“). Ако продажбата е платена — опитайте отново."
            // This is the generic not-found case. It is reached only after the more specific
            // settlement and payment phrases above have failed to match.
            l.contains("не е намерена") || l.contains("not found") ->
                "Документът не е намерен в Microinvest." toDetail
                    "Първо се качва продажбата/доставката, после фактурата. Проверете реда в опашката и изпратете отново."
            l.contains("вече има") && (l.contains("булстат") || l.contains("bulstat")) ->
                "Вече има клиент с този Булстат в Microinvest." toDetail
                    "Изберете съществуващия клиент или коригирайте данните."
            l.contains("празен") && l.contains("payload") ->
                "Повредени локални данни за документа." toDetail
                    "Премахнете записа от опашката или се свържете с поддръжка."
            l.contains("недостатъчна наличност") ->
                "Няма достатъчна наличност в Microinvest за този ред." toDetail
                    "Проверете склада и партидите. След корекция натиснете „Опитай отново“ — не е нужно да изтривате документа."
            l.contains("липсва ддс група") || l.contains("липсва vatvalue") ->
                "На стока липсва ДДС група в Microinvest." toDetail
                    "Отворете стоката в Склад Pro и задайте данъчна група (TaxGroup). После „Опитай отново“."
            l.contains("не съществува в базата microinvest") ->
                "Стоката от продажбата липсва в базата Microinvest." toDetail
                    "Обновете каталога в приложението (синхронизация) или коригирайте ID на стоката в Склад Pro."
            // This must stay above the plain "timeout" branch, because any "execution timeout"
            // text also contains "timeout".
            l.contains("execution timeout") ->
                "Записът в Microinvest отне твърде много време (SQL timeout)." toDetail
                    "Обновете MobileDeviceManager до последна версия и рестартирайте го. После натиснете „Опитай отново“."
            l.contains("timeout") ->
                "Връзката с Мениджъра прекъсна (timeout)." toDetail
                    "Проверете мрежата и Wi‑Fi към сървъра, после натиснете „Опитай отново“."
            l.contains("http 404") || l.contains("липсва /api") ->
                "Мениджърът не поддържа тази операция." toDetail
                    "Обновете MobileDeviceManager до последна версия."
            l.contains("http 401") || l.contains("http 403") ->
                "Няма права за тази операция." toDetail
                    "Проверете потребителя и правата в Microinvest."
            l.contains("http 500") ->
                "Грешка на сървъра при запис." toDetail
                    "Вижте техническия детайл или опитайте отново след проверка в Microinvest."
            // This check uses the trimmed text with its original case. Only an uppercase "HTTP "
            // prefix matches here, after the specific 401/403/404/500 codes have been ruled out.
            s.startsWith("HTTP ") ->
                "Сървърът отхвърли качването." toDetail
                    "Прочетете техническия детайл. При нужда коригирайте данните в Microinvest и опитайте отново."
            // Any other non-blank text gets generic advice; only empty, blank or null input
            // reaches else.
            s.isNotBlank() ->
                "Качването не успя." toDetail
                    "Опитайте отново или премахнете записа след проверка."
            else ->
                "Неизвестна грешка при качване." toDetail
                    "Опитайте отново. Ако проблемът остане — премахнете записа или се свържете с поддръжка."
        }
    }

    /**
     * An infix Pair builder, so each when branch reads as "reason toDetail advice".
     */
    private infix fun String.toDetail(userAdvice: String): Pair<String, String> = this to userAdvice

    /**
     * Unknown or unparseable kind strings fall back to SALE, so the label, warning and flags are
     * then those of a sale. A blank lastError is shown as "—". The three flags use the raw
     * lastError, not explain's output.
     */
    fun toDisplayItem(entry: OfflineOutboxEntity, gson: Gson): OfflineSyncErrorItem {
        val kind = runCatching { OfflineOutboxKind.valueOf(entry.kind) }
            .getOrDefault(OfflineOutboxKind.SALE)
        val (reason, advice) = explain(entry.lastError)
        return OfflineSyncErrorItem(
            entry.id,
            kind,
            kindLabel(kind),
            documentLabel(entry, kind, gson),
            formatEpoch(entry.createdAtEpochMs),
            reason,
            entry.lastError?.trim().orEmpty().ifBlank { "—" },
            advice,
            discardWarning(kind),
            isNumberingError(entry.lastError),
            needsOutboxRenumbering(entry.lastError, kind),
            isInvoiceGapSyncError(entry.lastError, kind),
        )
    }

    /**
     * Builds a short label such as "Фактура № 123". Each kind reads its own payload class, and
     * operationLabel is the shared fallback. The kind-specific Gson parses are not wrapped in
     * runCatching, so a payload Gson cannot parse throws out of this method. A null result, as
     * Gson returns for empty input, falls through the safe calls instead.
     */
    private fun documentLabel(entry: OfflineOutboxEntity, kind: OfflineOutboxKind, gson: Gson): String {
        // The entry's own number counts only when positive; zero or a negative value means none.
        val fallbackNo = entry.clientAcct.takeIf { it > 0 }

        // Общ етикет: вид + номер (clientAcct или requestedAcct на първата операция).
        fun operationLabel(): String {
            // A parse failure or a null result becomes an empty list. Example: a settlement
            // payload is a JSON object, so reading it as a list fails here and only clientAcct can
            // supply the number.
            val ops = runCatching {
                gson.fromJson<List<CreateOperationDTO>>(
                    entry.payloadJson,
                    object : TypeToken<List<CreateOperationDTO>>() {}.type,
                )
            }.getOrNull().orEmpty()
            // clientAcct takes priority over the first operation's requestedAcct.
            val docNo = fallbackNo ?: ops.firstOrNull()?.requestedAcct
            // Only positive numbers are shown, padded to ten digits: 42 becomes "0000000042".
            return if (docNo != null && docNo > 0) {
                "${kindLabel(kind)} № ${docNo.toString().padStart(10, '0')}"
            } else {
                kindLabel(kind)
            }
        }

        return when (kind) {
            OfflineOutboxKind.PARTNER -> {
                // A blank or missing company name falls back to the generic operation label.
                val company = gson.fromJson(entry.payloadJson, OfflinePartnerOutboxPayload::class.java)
                    ?.request?.company?.trim().orEmpty()
                if (company.isNotEmpty()) "Партньор: $company" else operationLabel()
            }
            OfflineOutboxKind.FAVORITE -> {
                val payload = gson.fromJson(entry.payloadJson, OfflineFavoriteOutboxPayload::class.java)
                // The good id comes from the payload, or from clientAcct when the payload or its
                // request is null.
                val goodId = payload?.request?.goodId ?: entry.clientAcct
                // The action is uppercased before matching, so "add" also matches; a null or other
                // value gives the neutral word.
                val action = when (payload?.action?.uppercase()) {
                    "ADD" -> "добавяне"
                    "REMOVE" -> "премахване"
                    else -> "промяна"
                }
                if (goodId > 0) "Любима — стока № $goodId ($action)" else operationLabel()
            }
            OfflineOutboxKind.INVOICE -> {
                val no = gson.fromJson(entry.payloadJson, OfflineInvoiceOutboxPayload::class.java)
                    ?.invoiceNumber?.trim().orEmpty()
                if (no.isNotEmpty()) "Фактура № $no" else operationLabel()
            }
            OfflineOutboxKind.CREDIT_NOTE_INVOICE -> {
                // Prefers the credit-note number string, then a positive document number. This
                // kind never uses operationLabel and ends with fixed text instead.
                val payload = gson.fromJson(entry.payloadJson, OfflineCreditNoteInvoiceOutboxPayload::class.java)
                val no = payload?.creditNoteNumber?.trim().orEmpty()
                val docNo = payload?.request?.creditNote?.documentNumber
                when {
                    no.isNotEmpty() -> "КИ № $no"
                    docNo != null && docNo > 0 -> "КИ док. № $docNo"
                    else -> "КИ (фактура)"
                }
            }
            OfflineOutboxKind.SETTLEMENT -> {
                val dto = gson.fromJson(entry.payloadJson, SettlePaymentsRequestDTO::class.java)
                val docs = dto?.documents.orEmpty()
                when {
                    // One document shows its number; two or more show only the count; an empty or
                    // null list falls back to operationLabel.
                    docs.size == 1 -> "Разплащане — док. № ${docs.first().documentNumber}"
                    docs.isNotEmpty() -> "Разплащане — ${docs.size} документа"
                    else -> operationLabel()
                }
            }
            OfflineOutboxKind.DELIVERY_INVOICE -> {
                val dto = gson.fromJson(
                    entry.payloadJson,
                    CreateDeliveryInvoiceReceiptRequestDTO::class.java,
                )
                // A blank invoice number falls back to the generic operation label.
                val invoiceNo = dto?.invoiceNumber?.trim().orEmpty()
                if (invoiceNo.isNotEmpty()) "Получена ф. № $invoiceNo" else operationLabel()
            }
            else -> operationLabel()
        }
    }

    private fun formatEpoch(epochMs: Long): String {
        // Zero or negative timestamps show as "—". Otherwise the value is formatted in the
        // device's default time zone as day.month.year hours:minutes on a 24-hour clock.
        if (epochMs <= 0L) return "—"
        val fmt = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", Locale.forLanguageTag("bg"))
        return Instant.ofEpochMilli(epochMs)
            .atZone(ZoneId.systemDefault())
            .toLocalDateTime()
            .format(fmt)
    }
}
