package com.beldavia.fliport.util

import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.model.QuoteStatus
import com.beldavia.fliport.model.Service
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private const val ANIMATION_TASK_COUNT = 10   // default task count, also used for animation/3D work
private const val WEBSITE_TASK_COUNT   = 11   // task count for website work

/**
 * Fills all contract placeholders from a quote + optional client data.
 * All placeholders use {{UPPER_SNAKE_CASE}} syntax.
 */
fun fillContractPlaceholders(
    template: String,
    quote: Quote?,
    studioName: String = "Acme Motion Works",
    clientNameOverride: String = "",
    agreedDateOverride: String = "",
    services: List<Service> = emptyList()
): String {
    // Rounds to whole units with no decimals, so 1499.6 renders as "K 1500".
    fun fmt(amt: Double) = "K ${"%.0f".format(amt)}"

    // The month abbreviation follows the device locale.
    val today = SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date())
    val agreedDate = agreedDateOverride.ifBlank { today }

    val clientName = clientNameOverride.ifBlank { quote?.clientName?.takeIf { it.isNotBlank() } ?: "Client" }

    val quoteId = quote?.let {
        // Takes up to six digits from the id, so "ab12c345d6789" gives "123456". An id with no
        // digits falls back to its first six characters in upper case.
        val digits = it.id.filter { c -> c.isDigit() }.take(6)
        digits.ifEmpty { it.id.take(6).uppercase() }
    } ?: "—"

    val projectTitle = quote?.title?.takeIf { it.isNotBlank() } ?: "Service Project"
    val serviceType = deriveServiceType(quote, services)

    val totalAmt      = quote?.amount ?: 0.0
    // Clamped to 1..100, and 50 is used when there is no quote.
    val modelDepositPct = (quote?.depositPercent ?: 50).coerceIn(1, 100)
    val payMethod       = quote?.paymentMethod?.takeIf { it.isNotBlank() } ?: "Mobile Money"
    val taskCount       = deriveTaskCount(quote, services)
    val deliveryFmt     = deriveDeliveryFormat(quote)
    val delivTime       = deriveDeliveryTimeline(quote)

    // ── Resolve amount already paid — check model field first, then notes ──────
    val amountPaid = resolveAmountPaid(quote?.amountPaid ?: 0.0, quote?.notes ?: "")
        .let { p ->
            if (p <= 0.0 && quote?.status == QuoteStatus.PAID && totalAmt > 0.0) totalAmt else p
        }
        .coerceAtMost(if (totalAmt > 0) totalAmt else Double.MAX_VALUE)

    // ── When fully paid, contract deposit must mirror actual settlement ─────────
    val depositPct = if (totalAmt > 0 && amountPaid >= totalAmt) 100
        else if (totalAmt > 0 && amountPaid > 0)
            (amountPaid / totalAmt * 100).toInt().coerceIn(1, 100)
        else modelDepositPct
    // The deposit percentage is truncated to a whole number before the amount is computed. For
    // example, total 1000 and paid 333 give 33.3, which becomes 33%, a deposit of 330 and a
    // balance of 670. The status sentence uses the exact 333.
    val depositAmt = depositPct * totalAmt / 100.0
    val balanceAmt = (totalAmt - depositAmt).coerceAtLeast(0.0)

    val filledPaymentStatus = derivePaymentStatus(
        totalAmt = totalAmt,
        amountPaid = amountPaid,
        depositPct = depositPct,
        depositAmt = depositAmt,
        balanceAmt = balanceAmt,
        payMethod = payMethod,
        fmt = ::fmt
    )

    // Replacements run in this order. A value inserted early that itself contains a later
    // placeholder gets filled by the later replace.
    val filled = template
        .replace("{{AGREEMENT_DATE}}", agreedDate)
        .replace("{{CLIENT_NAME}}", clientName)
        .replace("{{PROJECT_TITLE}}", projectTitle)
        .replace("{{QUOTE_ID}}", quoteId)
        .replace("{{SERVICE_TYPE}}", serviceType)
        .replace("{{TOTAL_AMOUNT}}", fmt(totalAmt))
        .replace("{{DEPOSIT_PERCENT}}", depositPct.toString())
        .replace("{{DEPOSIT_AMOUNT}}", fmt(depositAmt))
        .replace("{{BALANCE_AMOUNT}}", fmt(balanceAmt))
        .replace("{{AMOUNT_PAID}}", fmt(amountPaid))
        .replace("{{PAYMENT_METHOD}}", payMethod)
        .replace("{{PAYMENT_STATUS}}", filledPaymentStatus)
        .replace("{{TASK_COUNT}}", taskCount)
        .replace("{{DELIVERY_FORMAT}}", deliveryFmt)
        .replace("{{DELIVERY_TIMELINE}}", delivTime)
        .replace("{{STUDIO_NAME}}", studioName)

    return normalizeLegacyPaymentClause(filled, totalAmt, amountPaid, filledPaymentStatus)
}

/** Returns amount paid — uses model field if set, otherwise parses from notes text. */
fun resolveAmountPaid(modelPaid: Double, notes: String): Double {
    // A positive model value always wins over anything written in the notes.
    if (modelPaid > 0) return modelPaid
    // Only the first match counts. "paid K 1,500.50" yields 1500.5 because commas are dropped
    // before parsing. An unparseable number gives 0.0. The amount must follow the words, with
    // only spaces or punctuation between, so "not yet paid. Total K 5000" and "unpaid" give none.
    val regex = Regex("""\b(?:payment of|paid)\W*K?\s*([\d,]+(?:\.\d+)?)""", RegexOption.IGNORE_CASE)
    return regex.find(notes)?.groupValues?.get(1)?.replace(",", "")?.toDoubleOrNull() ?: 0.0
}

private fun derivePaymentStatus(
    totalAmt: Double,
    amountPaid: Double,
    depositPct: Int,
    depositAmt: Double,
    balanceAmt: Double,
    payMethod: String,
    fmt: (Double) -> String
): String = when {
    totalAmt <= 0 -> "Payment terms are as agreed between the Studio and the Client."
    amountPaid >= totalAmt ->
        "The full project fee of ${fmt(totalAmt)} was received in full via $payMethod. No outstanding balance remains."
    amountPaid > 0 ->
        "A payment of ${fmt(amountPaid)} was received via $payMethod. The remaining balance of ${fmt((totalAmt - amountPaid).coerceAtLeast(0.0))} is due upon final delivery. Late payments may attract a 2% monthly interest charge."
    else ->
        "A deposit of $depositPct% (${fmt(depositAmt)}) is required before project commencement. The remaining balance of ${fmt(balanceAmt)} is due upon final delivery. Payment will be made via $payMethod. Late payments may attract a 2% monthly interest charge."
}

/** Replaces the legacy deposit clause with the payment status and removes duplicate payment sentences. */
private fun normalizeLegacyPaymentClause(
    rendered: String,
    totalAmt: Double,
    amountPaid: Double,
    paymentStatus: String
): String {
    // With no positive total, the generic status is already in place, so the legacy clause is left
    // untouched.
    if (totalAmt <= 0) return rendered
    var text = rendered
        .replace(
            Regex("""A deposit of \d+% \([^)]+\) is required before project commencement\. The remaining balance of [^.]+ is due upon final delivery\."""),
            paymentStatus
        )
        .replace(" Invoices are payable within 8 days of issuance.", "")
    // Keeps only the first match. Later copies are blanked and the double spaces they leave are
    // collapsed.
    text = dedupeSentence(text, Regex("""Payment will be made via [^.]+\."""))
    text = dedupeSentence(
        text,
        Regex("""Late payments may attract a 2% monthly interest charge\.""")
    )
    // When fully paid, the interest and payment-method sentences no longer apply and are stripped
    // wherever they remain.
    if (amountPaid >= totalAmt) {
        text = text
            .replace(" Late payments may attract a 2% monthly interest charge.", "")
            .replace(Regex(""" Payment will be made via [^.]+\."""), "")
    }
    return text
}

private fun dedupeSentence(input: String, pattern: Regex): String {
    var seen = false
    return pattern.replace(input) {
        if (seen) "" else { seen = true; it.value }
    }.replace(Regex(" {2,}"), " ")
}

/**
 * Derives the task count for the contract {{TASK_COUNT}} tag.
 *
 * Priority order:
 *   1. quote.serviceTaskCount — explicitly set on the quote (highest priority)
 *   2. Named service's defaultTaskCount — matched by serviceCategory, or title if the category is blank
 *   3. Category keywords — "animation"/"3d" → 10, "website" → 11, "logo" → 4
 *   4. Generic fallback — 10
 */
private fun deriveTaskCount(quote: Quote?, services: List<Service>): String {
    if (quote == null) return ANIMATION_TASK_COUNT.toString()

    // 1. Explicit quote override
    if (quote.serviceTaskCount > 0) return quote.serviceTaskCount.toString()

    // 2. Named service lookup by serviceCategory
    val category = quote.serviceCategory.ifBlank { quote.title }
        .trim().lowercase()
    if (category.isNotBlank() && services.isNotEmpty()) {
        // The match is a substring test in both directions, and the first service in list order
        // wins. A blank title is skipped, since every category contains it.
        val matched = services.firstOrNull { svc ->
            svc.title.isNotBlank() && (svc.title.lowercase().contains(category) || category.contains(svc.title.lowercase()))
        }
        if (matched != null && matched.defaultTaskCount > 0) {
            return matched.defaultTaskCount.toString()
        }
    }

    // 3. Category keyword fallback
    val searchText = (quote.serviceCategory + " " + quote.title).lowercase()
    return when {
        // Checks run in order, so text mentioning both "3d" and "website" gets the animation
        // count.
        searchText.contains("animation") || searchText.contains("3d") ->
            ANIMATION_TASK_COUNT.toString()
        searchText.contains("website") ->
            WEBSITE_TASK_COUNT.toString()
        searchText.contains("logo") ->
            "4"
        else ->
            ANIMATION_TASK_COUNT.toString()
    }
}

private fun deriveServiceType(quote: Quote?, services: List<Service>): String {
    if (quote == null) return "animation"
    val saved = quote.serviceCategory.trim()
    if (saved.isNotBlank()) return saved

    val matched = matchServicesForQuote(quote, services)
    if (matched.isNotEmpty()) {
        return matched.joinToString(" and ") { it.title }
    }

    return when {
        quote.title.lowercase().contains("animation") -> "animation"
        quote.title.lowercase().contains("website") -> "website design and development"
        quote.title.lowercase().contains("logo") -> "graphic design"
        quote.title.lowercase().contains("video") -> "video production"
        else -> "animation"
    }
}

/** Matches services assigned to this quote using its category, title or line item text. */
private fun matchServicesForQuote(quote: Quote, services: List<Service>): List<Service> {
    if (services.isEmpty()) return emptyList()
    // Tokens come from the category, the title and every line's label and description. Blank
    // tokens are dropped so they cannot match every title.
    val searchTokens = buildList {
        add(quote.serviceCategory)
        add(quote.title)
        quote.lines.forEach {
            add(it.label)
            add(it.description)
        }
    }.mapNotNull { it.trim().takeIf { s -> s.isNotBlank() }?.lowercase() }

    // Results are de-duplicated by id, or by trimmed lower-case title when the id is blank.
    return services.filter { svc ->
        val title = svc.title.trim().lowercase()
        if (title.isBlank()) return@filter false
        searchTokens.any { token ->
            token == title || token.contains(title) || title.contains(token)
        }
    }.distinctBy { it.id.ifBlank { it.title.trim().lowercase() } }
}

private fun deriveDeliveryFormat(quote: Quote?): String {
    if (quote == null) return "MP4 (H.264)"
    val text = (quote.serviceCategory + " " + quote.title).lowercase()
    return when {
        text.contains("website") -> "live web deployment + source files"
        text.contains("logo")    -> "PNG, SVG and PDF"
        else                     -> "MP4 (H.264)"
    }
}

/**
 * Returns the delivery timeline with unit breakdown.
 * If the first line's quantity > 1, shows "X days per item (Y days total)".
 */
private fun deriveDeliveryTimeline(quote: Quote?): String {
    val totalDays = quote?.estimatedDays ?: 0
    if (totalDays <= 0) return "as agreed at project kick-off"
    val qty = quote?.lines?.firstOrNull()?.quantity ?: 1
    // With a missing first line or a quantity of 1 or less, only the total is shown.
    if (qty <= 1) return "$totalDays day${if (totalDays != 1) "s" else ""}"
    // Rounds to the nearest day and never goes below one. For example, 10 days over 3 items gives
    // 3, and 2 days over 5 items gives 0.4, which rounds to 0 and is lifted to 1.
    val daysPerItem = (totalDays.toDouble() / qty).let { Math.round(it).toInt() }.coerceAtLeast(1)
    return "$daysPerItem day${if (daysPerItem != 1) "s" else ""} per item ($totalDays day${if (totalDays != 1) "s" else ""} total)"
}
