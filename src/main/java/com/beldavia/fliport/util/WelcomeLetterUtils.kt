/*
 * Turns a welcome-letter template into finished text and then into a PDF. fillWelcomePlaceholders
 * derives amounts, service type, task count, payment method and timeline from an optional Quote
 * and substitutes them for {{...}} tokens; its result is the filledText that generateWelcomePdf
 * expects. generateWelcomePdf draws a header, the wrapped body, a signature block and a footer,
 * moving one shared y cursor down the page and starting new pages as space runs out, then writes
 * the document into the app cache directory. A null quote falls back to defaults, while any
 * exception during PDF building makes the builder return null.
 */
package com.beldavia.fliport.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.model.Service
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Fills all placeholders in the welcome letter template.
 */
fun fillWelcomePlaceholders(
    template: String,
    quote: Quote?,
    clientName: String,
    projectTitle: String,
    studioName: String,
    adminName: String,
    services: List<Service> = emptyList()
): String {
    val totalAmt = quote?.amount ?: 0.0
    val paid = quote?.amountPaid ?: 0.0
    val notesStr = quote?.notes ?: ""
    
    // The paid and balance placeholders use the result of resolveAmountPaid on the stored amount
    // and the notes, not amountPaid directly.
    val realPaid = resolveAmountPaid(paid, notesStr)
    
    // Clamped at zero so an overpayment shows no negative figure; for example, a total of 500 with
    // 650 paid gives a balance of 0.
    val balance = (totalAmt - realPaid).coerceAtLeast(0.0)

    // Dynamically derive project details
    val derivedServiceType = quote?.serviceCategory?.trim()?.takeIf { it.isNotBlank() } ?: run {
        // Used only when serviceCategory is null or blank. The title is checked in order, so "3D
        // logo" becomes Animation because the 3d test comes first. A null title or no match also
        // gives Animation.
        val t = quote?.title?.lowercase() ?: ""
        when {
            t.contains("animation") || t.contains("3d") -> "Animation"
            t.contains("website") -> "Website Design & Development"
            t.contains("logo") -> "Graphic Design"
            else -> "Animation"
        }
    }
    
    val serviceTaskCount = quote?.serviceTaskCount ?: 0
    // A positive serviceTaskCount is used as it is. Zero or null falls back to a keyword guess
    // over category plus title; for example, "Website Redesign" gives "11".
    val derivedTaskCount = if (serviceTaskCount > 0) {
        serviceTaskCount.toString()
    } else {
        val combined = "${quote?.serviceCategory ?: ""} ${quote?.title ?: ""}".lowercase()
        when {
            combined.contains("animation") || combined.contains("3d") -> "10"
            combined.contains("website") -> "11"
            else -> "10"
        }
    }
    
    // A null or blank payment method becomes "Mobile Money".
    val derivedPaymentMethod = quote?.paymentMethod?.takeIf { it.isNotBlank() } ?: "Mobile Money"
    
    val durationMin = quote?.durationMinutes ?: 0
    // Under 60 minutes the timeline is shown in minutes. From 60 up it is whole hours by integer
    // division, so 90 reads "1 hour of content" and 150 reads "2 hours of content".
    val derivedTimeline = when {
        durationMin <= 0 -> "as agreed at project kick-off"
        durationMin == 1 -> "1 minute of content"
        durationMin < 60 -> "$durationMin minutes of content"
        else -> {
            val hrs = durationMin / 60
            "$hrs hour${if (hrs > 1) "s" else ""} of content"
        }
    }

    // Each replace swaps every occurrence of its token, and any token not listed stays in the
    // text. A blank project title or admin name falls back to "your project" or the studio name.
    return template
        .replace("{{CLIENT_NAME}}", clientName)
        .replace("{{STUDIO_NAME}}", studioName)
        .replace("{{PROJECT_TITLE}}", projectTitle.ifBlank { "your project" })
        .replace("{{SERVICE_TYPE}}", derivedServiceType)
        .replace("{{TASK_COUNT}}", derivedTaskCount)
        .replace("{{TOTAL_AMOUNT}}", formatAmount(totalAmt))
        .replace("{{AMOUNT_PAID}}", formatAmount(realPaid))
        .replace("{{BALANCE_REMAINING}}", formatAmount(balance))
        .replace("{{PAYMENT_METHOD}}", derivedPaymentMethod)
        .replace("{{DELIVERY_TIMELINE}}", derivedTimeline)
        .replace("{{ADMIN_NAME}}", adminName.ifBlank { studioName })
}

/**
 * "%.0f" rounds to whole units, so 1234.56 becomes "K 1235".
 */
private fun formatAmount(amt: Double): String = "K ${"%.0f".format(amt)}"


/**
 * Builds a welcome letter PDF for a client.
 * [filledText] should already have all placeholders replaced.
 * Returns the File or null on error.
 */
fun generateWelcomePdf(
    context: Context,
    filledText: String,
    clientName: String,
    studioName: String,
    adminName: String,
    signatureUrl: String = ""   // if set, the signature image is downloaded and drawn above the name
): File? {
    // All downloading, drawing and file writing sits inside runCatching, so any exception yields
    // null instead of a file.
    return runCatching {
        val W = 595; val H = 842
        // L and R are the left and right text margins. maxY (782) is the lowest baseline
        // ensureSpace allows before it moves to a new page.
        val L = 55f; val R = W - 55f; val maxY = H - 60f
        var y = 0f
        val LINE_H = 20f
        val CX = (W / 2).toFloat()

        // ── Colors ────────────────────────────────────────────────────────────
        val orange = Color.parseColor("#FF8C00")
        val black  = Color.parseColor("#111111")
        val grey   = Color.parseColor("#555555")
        val mute   = Color.parseColor("#888888")
        val border = Color.parseColor("#E0E0E0")

        // ── Helpers ───────────────────────────────────────────────────────────
        fun makePaint(sz: Float, clr: Int = black, bold: Boolean = false,
                      align: Paint.Align = Paint.Align.LEFT) = Paint().apply {
            textSize = sz; color = clr; isAntiAlias = true
            textAlign = align
            if (bold) typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        // Holds the current page number, starting at 1, which newPage increments before starting
        // each following page.
        val pageNumRef = intArrayOf(1)
        val pdf  = PdfDocument()
        var page = pdf.startPage(PdfDocument.PageInfo.Builder(W, H, pageNumRef[0]).create())
        var canvas = page.canvas

        // Finishes the current page, starts the next one, and rebinds canvas so later draws land
        // on the new page. It then resets y to 50.
        fun newPage() {
            pdf.finishPage(page)
            pageNumRef[0]++
            page = pdf.startPage(PdfDocument.PageInfo.Builder(W, H, pageNumRef[0]).create())
            canvas = page.canvas
            y = 50f
        }
        // For example, with y at 770 and 20 needed, 790 exceeds 782, so a new page starts before
        // drawing.
        fun ensureSpace(needed: Float) { if (y + needed > maxY) newPage() }

        // ── Load signature bitmap if URL provided ─────────────────────────────
        val sigBitmap: Bitmap? = if (signatureUrl.isNotBlank()) {
            // Each timeout is 6 seconds. A failed connection, a failed read or an undecodable
            // image leaves sigBitmap null, and the letter is drawn without a signature image.
            runCatching {
                val conn = URL(signatureUrl).openConnection() as HttpURLConnection
                conn.connectTimeout = 6000
                conn.readTimeout    = 6000
                conn.connect()
                BitmapFactory.decodeStream(conn.inputStream).also { conn.disconnect() }
            }.getOrNull()
        } else null

        // ── Top accent bar ────────────────────────────────────────────────────
        canvas.drawRect(0f, 0f, W.toFloat(), 8f, Paint().apply { color = orange })
        y = 24f

        // ── Logo ──────────────────────────────────────────────────────────────
        val logoBitmap = runCatching {
            BitmapFactory.decodeResource(
                context.resources, com.beldavia.fliport.R.drawable.ic_beldavia_logo_new
            )
        }.getOrNull()
        if (logoBitmap != null) {
            val logoH = 72f
            // The logo is scaled to a fixed height of 72 while keeping its aspect ratio, then
            // centred horizontally; for example, a 200x100 bitmap becomes 144 wide.
            val logoW = logoBitmap.width.toFloat() / logoBitmap.height * logoH
            val logoX = CX - logoW / 2f
            val dst = RectF(logoX, y, logoX + logoW, y + logoH)
            canvas.drawBitmap(logoBitmap, null, dst, Paint().apply { isAntiAlias = true; isFilterBitmap = true })
            y += logoH + 8f
        } else {
            // If the logo resource cannot be decoded, the studio name is drawn centred in orange
            // capitals instead.
            canvas.drawText(
                studioName.uppercase(), CX, y + 18f,
                makePaint(18f, black, bold = true, align = Paint.Align.CENTER).apply {
                    color = orange
                }
            )
            y += 30f
        }

        // ── Right-aligned date ────────────────────────────────────────────────
        canvas.drawText(SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date()), R, y,
            makePaint(9f, mute, align = Paint.Align.RIGHT))
        y += 6f

        // ── Divider rule ──────────────────────────────────────────────────────
        canvas.drawLine(L, y, R, y, Paint().apply { color = border; strokeWidth = 1f })
        y += 22f

        // ── Title ─────────────────────────────────────────────────────────────
        canvas.drawText("Welcome to Your Client Portal",
            CX, y, makePaint(14f, black, bold = true, align = Paint.Align.CENTER))
        y += 30f

        // ── Body text — parse sections ────────────────────────────────────────
        val lines = filledText.lines()
        val maxW  = R - L
        val bodyPaintCenter = makePaint(11f, black, align = Paint.Align.CENTER)

        var inSummary = false
        var pastSignatures = false
        for (raw in lines) {
            // Detect section headers
            val isHeader = Regex("^[A-Z][A-Z\\s]+:?$").matches(raw) && raw.length < 40
            val isSummaryHead = raw.trim() == "YOUR PROJECT SUMMARY"
            val isSignOff = raw.trim().startsWith("Warm regards")

            // Everything from the "YOUR PROJECT SUMMARY" line through the next blank line is left
            // out of the PDF, including both of those lines.
            if (isSummaryHead) { inSummary = true; continue }
            if (inSummary && raw.isBlank()) { inSummary = false; continue }
            if (inSummary) continue  // skip summary lines
            // Outside the summary, a blank line only advances y by half a line (10 points).
            if (raw.isBlank()) { y += LINE_H * 0.5f; continue }

            // Once a line starting "Warm regards" appears, later lines equal to the admin or
            // studio name are skipped, because the signature block draws them itself.
            if (isSignOff) pastSignatures = true
            // Skip name/studio duplicates after sign-off (the signature block below adds them)
            if (pastSignatures && (raw.trim() == adminName.trim() || raw.trim() == studioName.trim())) continue

            val paint = makePaint(11f, if (isHeader) black else black,
                                   bold = isHeader, align = Paint.Align.CENTER)

            // Word-wrap long lines
            var line = ""
            // Greedy wrap: words join the current line while its measured width fits between the
            // margins, and an overflowing word flushes the line. Because an empty line always
            // accepts a word, a single word wider than maxW is drawn alone on its own line.
            for (word in raw.split(" ")) {
                val test = if (line.isEmpty()) word else "$line $word"
                if (paint.measureText(test) <= maxW || line.isEmpty()) line = test
                else {
                    ensureSpace(LINE_H)
                    canvas.drawText(line, CX, y, paint)
                    y += LINE_H; line = word
                }
            }
            // Draws the last partial line. Headers then get 2 extra points of space below.
            if (line.isNotEmpty()) { ensureSpace(LINE_H); canvas.drawText(line, CX, y, paint); y += LINE_H }
            if (isHeader) y += 2f
        }

        // ── SIGNATURE BLOCK ───────────────────────────────────────────────────
        ensureSpace(80f)
        y += 12f

        val sigBlockHeight = 44f
        if (sigBitmap != null) {
            // Draw downloaded signature bitmap
            val sigW = (sigBitmap.width * sigBlockHeight / sigBitmap.height).coerceAtMost(140f)
            val sigRect = RectF(CX - sigW / 2f, y, CX + sigW / 2f, y + sigBlockHeight)
            canvas.drawBitmap(sigBitmap, null, sigRect,
                Paint().apply { isAntiAlias = true; isFilterBitmap = true })
            y += sigBlockHeight + 4f
        }

        // Signature line (below signature image)
        canvas.drawText(adminName.ifBlank { studioName }, CX, y,
            makePaint(11f, black, bold = true, align = Paint.Align.CENTER))
        y += 14f
        canvas.drawText(studioName, CX, y,
            makePaint(9f, mute, align = Paint.Align.CENTER))
        y += 8f

        // ── Footer ────────────────────────────────────────────────────────────
        val dateStr = SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date())
        // The footer sits 20 points above the bottom edge of the current page, so it appears only
        // on the last page.
        val footerY = (H - 20).toFloat()
        canvas.drawLine(L, footerY - 8f, R, footerY - 8f,
            Paint().apply { color = border; strokeWidth = 0.5f })
        canvas.drawText("www.studio.example — $dateStr",
            CX, footerY,
            makePaint(8f, mute, align = Paint.Align.CENTER))

        // The last page must be finished before writeTo, or its content is not written out.
        pdf.finishPage(page)

        // Spaces become underscores, then anything other than ASCII letters, digits and
        // underscores is removed; for example, "A. B" becomes "A_B". The same client name
        // overwrites the earlier file.
        val safeName = clientName.replace(" ", "_").replace(Regex("[^A-Za-z0-9_]"), "")
        val file = File(context.cacheDir, "Hi_${safeName}.pdf")
        // use closes the stream after writing, and pdf.close then releases the document.
        FileOutputStream(file).use { pdf.writeTo(it) }
        pdf.close()
        file
    }.getOrNull()
}
