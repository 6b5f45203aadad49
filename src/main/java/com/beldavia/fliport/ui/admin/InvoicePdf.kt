/*
 * Draws a quote or invoice onto an Android PdfDocument canvas, writes it to the app cache and
 * reports the file through a callback, and separately copies a finished file into Downloads.
 * Drawing runs top to bottom with a mutable y cursor, which is the baseline of the next text line.
 * The local page, canvas, y and pageNum are shared by the nested helpers, and ensureSpace may swap
 * page and canvas before any later draw call. The last page must be finished before writeTo, and
 * the document is closed only after writing.
 */
package com.beldavia.fliport.ui.admin

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.widget.Toast
import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.model.QuoteStatus
import com.beldavia.fliport.util.FileDownloader
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Writes the A4 PDF of a quote or invoice into the cache and hands the file (null on failure) to
 * [onReady]: the studio, the client, the lines, the total and what has been paid. With
 * [showBalance], or an [amountRemaining] given, it also states the balance due (that amount, else
 * the quote's amount less what was paid). [isNextInvoice] marks the copy handed on to be saved;
 * the copy for viewing in the app (false) has a file of its own.
 */
fun generateInvoicePdf(
    ctx: Context,
    quote: Quote,
    studioName: String,
    showBalance: Boolean = false,
    isNextInvoice: Boolean = true,
    amountRemaining: Double? = null,
    studioAddress: String = "",
    studioEmail: String = "",
    studioEmailSecondary: String = "",
    onReady: (File?) -> Unit,
) {
    // Any Throwable thrown while drawing or writing yields null. Either way onReady runs exactly
    // once, on the calling thread, after this block.
    val file = try {
        // A4 in PDF points is 595 × 842, so marginR is 545 and botY is 772.
        val pageW   = 595          // A4 width  — regular PDF points
        val pageH   = 842          // A4 height — regular PDF points
        val marginL = 50f
        val marginR = pageW - 50f
        val lineH   = 17f
        val botY    = pageH - 70f

        val cBlack  = Color.parseColor("#111111")
        val cOrange = Color.parseColor("#FF8C00")
        val cGray   = Color.parseColor("#555555")
        val cMute   = Color.parseColor("#888888")
        val cBorder = Color.parseColor("#E0E0E0")
        val cGreen  = Color.parseColor("#065F46")
        val cGreenBg = Color.parseColor("#D1FAE5")
        val linePaint = Paint().apply { color = cBorder; strokeWidth = 0.8f; isAntiAlias = true }

        fun makePaint(sz: Float, clr: Int = cBlack, bold: Boolean = false, align: Paint.Align = Paint.Align.LEFT) =
            Paint().apply {
                textSize = sz; color = clr; isAntiAlias = true; textAlign = align
                if (bold) typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            }
        // Locale.US fixes the separators whatever the device language. For example, 17500.0
        // becomes "K17,500.00".
        fun money(v: Double) = "K" + String.format(Locale.US, "%,.2f", v)

        // Uses the device locale, so month names follow the user's language.
        val today    = SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date())
        val isPaid   = quote.status == QuoteStatus.PAID
        // A paid document with no amount recorded was paid in full.
        val paid     = quote.amountPaid.takeIf { it > 0 } ?: if (isPaid) quote.amount else 0.0
        // A given amountRemaining always wins. Otherwise the balance is never negative: an amount
        // of 25,000 with 30,000 paid gives 0.
        val balance  = amountRemaining ?: (quote.amount - paid).coerceAtLeast(0.0)

        val pdf = PdfDocument()
        // The post-increment gives the first page number 1 and leaves pageNum ready for the next
        // page.
        var pageNum = 1
        var page    = pdf.startPage(PdfDocument.PageInfo.Builder(pageW, pageH, pageNum++).create())
        var canvas  = page.canvas
        var y       = 18f

        // If the next row would pass botY, the page is finished and a new one is started with a
        // thinner 5-point band and y at 50. For example, y = 760 and needed = 17 gives 777 > 772,
        // so a page break happens. The header and client block are drawn without this check.
        fun ensureSpace(needed: Float) {
            if (y + needed <= botY) return
            pdf.finishPage(page)
            page   = pdf.startPage(PdfDocument.PageInfo.Builder(pageW, pageH, pageNum++).create())
            canvas = page.canvas
            y      = 50f
            canvas.drawRect(0f, 0f, pageW.toFloat(), 5f, Paint().apply { color = cOrange })
        }

        // ── Studio header ─────────────────────────────────────────────────────
        canvas.drawRect(0f, 0f, pageW.toFloat(), 8f, Paint().apply { color = cOrange })
        // The baseline of the studio name and document type, set below the 8-point band.
        y = 42f
        canvas.drawText(studioName.uppercase(), marginL, y, makePaint(16f, cOrange, bold = true))
        canvas.drawText(if (isInvoiceDocument(quote)) "INVOICE" else "QUOTATION", marginR, y,
            makePaint(20f, cBlack, bold = true, align = Paint.Align.RIGHT))
        y += 16f
        listOf(studioAddress, studioEmail, studioEmailSecondary).filter { it.isNotBlank() }.forEach {
            canvas.drawText(it, marginL, y, makePaint(9f, cGray)); y += 12f
        }
        // The date falls back from paidDate to issued to today. It and Ref sit at fixed y values,
        // apart from the cursor.
        canvas.drawText("Date: ${quote.paidDate.ifBlank { quote.issued.ifBlank { today } }}", marginR, 58f,
            makePaint(9f, cGray, align = Paint.Align.RIGHT))
        if (quote.id.isNotBlank()) {
            canvas.drawText("Ref: ${quote.id}", marginR, 70f, makePaint(9f, cGray, align = Paint.Align.RIGHT))
        }
        // Keeps the divider below the Ref line at 70. With no address lines, y is 58, so the
        // divider goes at 82.
        y = maxOf(y, 76f) + 6f
        canvas.drawLine(marginL, y, marginR, y, linePaint)
        y += 20f

        // ── Client ────────────────────────────────────────────────────────────
        canvas.drawText("BILL TO", marginL, y, makePaint(8f, cMute, bold = true)); y += 14f
        canvas.drawText(quote.clientName, marginL, y, makePaint(11f, cBlack, bold = true)); y += 13f
        if (quote.clientEmail.isNotBlank()) { canvas.drawText(quote.clientEmail, marginL, y, makePaint(9f, cGray)); y += 13f }
        if (quote.expires.isNotBlank() && !isPaid) { canvas.drawText("Valid until ${quote.expires}", marginL, y, makePaint(9f, cGray)); y += 13f }
        if (isPaid) {
            y += 6f
            // The green box spans from 14 points above to 6 points below the baseline of the PAID
            // text.
            canvas.drawRoundRect(RectF(marginL, y - 14f, marginR, y + 6f), 6f, 6f, Paint().apply { color = cGreenBg; isAntiAlias = true })
            canvas.drawText("✓  PAID" + if (quote.paymentMethod.isNotBlank()) " · ${quote.paymentMethod}" else "",
                marginL + 10f, y, makePaint(10f, cGreen, bold = true))
            y += 12f
        }
        y += 16f

        // ── Lines ─────────────────────────────────────────────────────────────
        canvas.drawText("DESCRIPTION", marginL, y, makePaint(8f, cMute, bold = true))
        // QTY is right-aligned 110 points left of the right margin, so AMOUNT has its own column.
        canvas.drawText("QTY", marginR - 110f, y, makePaint(8f, cMute, bold = true, align = Paint.Align.RIGHT))
        canvas.drawText("AMOUNT", marginR, y, makePaint(8f, cMute, bold = true, align = Paint.Align.RIGHT))
        y += 6f
        canvas.drawLine(marginL, y, marginR, y, linePaint)
        y += lineH
        // A document without lines is one line: its title for its amount.
        val rows = quote.lines.map { Triple(it.label, it.quantity, it.total) }
            .ifEmpty { listOf(Triple(quote.title.ifBlank { "Services" }, 1, quote.amount)) }
        rows.forEach { (label, qty, total) ->
            ensureSpace(lineH)
            canvas.drawText(label, marginL, y, makePaint(10.5f, cBlack))
            canvas.drawText("$qty", marginR - 110f, y, makePaint(10.5f, cGray, align = Paint.Align.RIGHT))
            canvas.drawText(money(total), marginR, y, makePaint(10.5f, cBlack, align = Paint.Align.RIGHT))
            y += lineH
        }
        // Drawn 8 points above the cursor, just under the last row.
        canvas.drawLine(marginL, y - 8f, marginR, y - 8f, linePaint)

        // ── Totals ────────────────────────────────────────────────────────────
        ensureSpace(lineH * 4)
        y += 8f
        fun totalRow(label: String, value: Double, clr: Int = cBlack) {
            canvas.drawText(label, marginR - 150f, y, makePaint(10f, cMute, bold = true, align = Paint.Align.RIGHT))
            canvas.drawText(money(value), marginR, y, makePaint(12f, clr, bold = true, align = Paint.Align.RIGHT))
            y += lineH + 2f
        }
        // Uses quote.amount, not a sum of the rows drawn above.
        totalRow("TOTAL", quote.amount)
        if (paid > 0) totalRow("AMOUNT PAID", paid, cGreen)
        if (showBalance || amountRemaining != null) totalRow("BALANCE DUE", balance, cOrange)

        // ── Notes ─────────────────────────────────────────────────────────────
        if (quote.notes.isNotBlank() || quote.paymentLabel.isNotBlank()) {
            y += 10f
            val p = makePaint(10f, cGray)
            // The payment label comes before the notes. Each text is split at line breaks, and
            // every line gets its own row and page-break check.
            listOf(quote.paymentLabel, quote.notes).filter { it.isNotBlank() }.flatMap { it.lines() }.forEach { line ->
                ensureSpace(lineH); canvas.drawText(line, marginL, y, p); y += lineH
            }
        }

        // ── Footer ────────────────────────────────────────────────────────────
        val footerY = (pageH - 22).toFloat()
        canvas.drawLine(marginL, footerY - 8f, marginR, footerY - 8f, Paint().apply { color = cBorder; strokeWidth = 0.5f })
        canvas.drawText("Thank you for your business · $studioName · $today", (pageW / 2).toFloat(), footerY,
            makePaint(8f, cMute, align = Paint.Align.CENTER))

        pdf.finishPage(page)
        // Only ASCII letters, digits, "_" and "-" are kept from the id (or the title).
        val safeName = quote.id.ifBlank { quote.title }.replace(" ", "_").replace(Regex("[^A-Za-z0-9_\\-]"), "")
        // The prefix keeps the in-app viewing copy apart from the copy that is passed on. A later
        // call for the same name overwrites the file in the cache.
        val out = File(ctx.cacheDir, "${if (isNextInvoice) "Invoice" else "Invoice_View"}_$safeName.pdf")
        // The last page has already been finished above, so writeTo includes every page.
        FileOutputStream(out).use { pdf.writeTo(it) }
        pdf.close()
        out
    } catch (_: Throwable) { null }
    onReady(file)
}

/** Copies an invoice PDF into the public Downloads folder as [fileName], and says how it went. */
fun saveInvoicePdfToDownloads(ctx: Context, file: File, fileName: String) {
    // Launched on the main dispatcher, so the Toast is shown from the main thread. runCatching
    // turns any failure of the save into the "Could not save" message.
    MainScope().launch {
        val saved = runCatching { FileDownloader.saveToDownloads(ctx, file, fileName, "pdf") }
        Toast.makeText(ctx, if (saved.isSuccess) "Saved to Downloads: $fileName" else "Could not save $fileName", Toast.LENGTH_SHORT).show()
    }
}
