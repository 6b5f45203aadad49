package com.beldavia.fliport.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import com.beldavia.fliport.R
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Generates a service agreement PDF for the given contract text.
 * Returns the cached PDF file, or null on failure.
 *
 * @param adminDisplayName  The admin's display name shown under the studio representative column
 *                          (falls back to the studio name when blank).
 * @param signatureUrl      URL of the admin's saved digital signature; empty = no signature image.
 * @param agreed            true → "Digitally agreed by [client]" badge on real generation;
 *                          false → preview file without the badge.
 */
fun generateContractPdf(
    context: Context,
    contractText: String,
    clientName: String,
    studioName: String,
    adminDisplayName: String = "",
    signatureUrl: String = "",
    agreed: Boolean = true,
): File? {
    // Any Throwable thrown while loading images, drawing or writing the file makes the whole call
    // return null.
    return try {
    val pageW   = 595          // A4 width  — regular PDF points
    val pageH   = 842          // A4 height — regular PDF points
    val marginL = 50f          // left edge
    val marginR = pageW - 50f  // right edge
    // Integer division gives 297, not 297.5.
    val centerX = (pageW / 2).toFloat()
    val textW   = marginR - marginL
    val lineH   = 17f          // body line height
    val topY    = 18f
    val botY    = pageH - 70f

    // ── Colors ────────────────────────────────────────────────────────────────
    val cBlack  = Color.parseColor("#111111")
    val cOrange = Color.parseColor("#FF8C00")
    val cGray   = Color.parseColor("#555555")
    val cMute   = Color.parseColor("#888888")
    val cBorder = Color.parseColor("#E0E0E0")
    val cGreen  = Color.parseColor("#065F46")
    val cGreenBg = Color.parseColor("#D1FAE5")

    // ── Border paint (shared) ─────────────────────────────────────────────────
    val linePaint = Paint().apply { color = cBorder; strokeWidth = 0.8f; isAntiAlias = true }

    // ── Helpers ───────────────────────────────────────────────────────────────
    fun makePaint(
        sz: Float,
        clr: Int = cBlack,
        bold: Boolean = false,
        align: Paint.Align = Paint.Align.LEFT,
    ) = Paint().apply {
        textSize = sz; color = clr; isAntiAlias = true; textAlign = align
        if (bold) typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }

    // Load digital signature from URL (null on failure → no signature image)
    val sigBitmap: Bitmap? = if (signatureUrl.isNotBlank()) runCatching {
        // This runs on the calling thread and can block for up to about 6 s to connect plus 6 s
        // per read.
        val conn = URL(signatureUrl).openConnection() as HttpURLConnection
        conn.connectTimeout = 6_000
        conn.readTimeout    = 6_000
        conn.connect()
        // decodeStream yields null for a body that is not an image, which also means no signature
        // is drawn.
        val bmp = BitmapFactory.decodeStream(conn.inputStream)
        conn.disconnect()
        bmp
    }.getOrNull() else null

    // Load studio logo (null on failure → plain text fallback)
    val logoBitmap = runCatching {
        BitmapFactory.decodeResource(context.resources, R.drawable.ic_beldavia_logo_new)
    }.getOrNull()

    val pdf = PdfDocument()

    // ── Page management ───────────────────────────────────────────────────────
    var pageNum  = 1
    // Passes page number 1, then leaves pageNum at 2 for newPage.
    var page     = pdf.startPage(PdfDocument.PageInfo.Builder(pageW, pageH, pageNum++).create())
    var canvas   = page.canvas
    var y        = topY

    fun newPage() {
        pdf.finishPage(page)
        page   = pdf.startPage(PdfDocument.PageInfo.Builder(pageW, pageH, pageNum++).create())
        canvas = page.canvas
        // Continuation pages have no banner, so body text starts at 50 pt, below the 5 pt bar.
        y      = 50f
        // Minimal orange top bar on continuation pages
        canvas.drawRect(0f, 0f, pageW.toFloat(), 5f,
            Paint().apply { color = cOrange })
    }

    // Keeps body text above botY (842 - 70 = 772), leaving room for the footer line at 812 and
    // text at 820.
    fun ensureSpace(needed: Float) { if (y + needed > botY) newPage() }

    // ── TOP BANNER (page 1 only) ──────────────────────────────────────────────
    // Thin orange accent bar
    canvas.drawRect(0f, 0f, pageW.toFloat(), 8f, Paint().apply { color = cOrange })
    y = topY

    // Studio logo (centred, or studio name text as fallback)
    if (logoBitmap != null) {
        val logoH = 62f
        // Scales width to keep the aspect ratio at 62 pt high. A 400×200 logo gives 124 pt.
        val logoW = logoBitmap.width.toFloat() / logoBitmap.height * logoH
        val dst = RectF(centerX - logoW / 2f, y, centerX + logoW / 2f, y + logoH)
        canvas.drawBitmap(logoBitmap, null, dst, Paint().apply { isAntiAlias = true; isFilterBitmap = true })
        y += logoH + 6f
    } else {
        // Fallback: orange studio name block
        canvas.drawText(studioName.uppercase(), centerX, y + 14f,
            makePaint(12f, cOrange, bold = true, align = Paint.Align.CENTER))
        y += 26f
    }

    // Studio name text + date row (below logo)
    // Use Paint.Align.LEFT for studio name + Paint.Align.RIGHT for date
    canvas.drawText(studioName.uppercase(), marginL, y,
        makePaint(8f, cGray))
    // Uses the device's default locale and today's date. The footer formats the same date again.
    canvas.drawText(
        SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date()),
        marginR, y,
        makePaint(8f, cGray, align = Paint.Align.RIGHT)
    )
    y += 5f

    // Divider line
    canvas.drawLine(marginL, y, marginR, y, linePaint)
    y += 14f

    // ── TITLE ─────────────────────────────────────────────────────────────────
    canvas.drawText("SERVICE AGREEMENT", centerX, y,
        makePaint(17f, cBlack, bold = true, align = Paint.Align.CENTER))
    y += 22f

    // Agreed badge
    if (agreed) {
        val badgePaint = Paint().apply { color = cGreenBg; isAntiAlias = true }
        // The badge spans 14 pt above the text baseline to 6 pt below it.
        val badgeRect = RectF(marginL, y - 14f, marginR, y + 6f)
        canvas.drawRoundRect(badgeRect, 6f, 6f, badgePaint)
        canvas.drawText("✓  Digitally agreed by $clientName",
            marginL + 10f, y,
            makePaint(10f, cGreen, bold = true))
        y += 18f
    }

    canvas.drawLine(marginL, y, marginR, y, linePaint)
    y += 16f

    // ── BODY TEXT ─────────────────────────────────────────────────────────────
    // Detect "N.  HEADING" section headers:  "1.   STUDIO OVERVIEW"
    val sectionPat = Regex("""^\d+\.\s+[A-Z][A-Z\s\-&()]+$""")

    contractText.lines().forEach { raw ->
        val isSection = sectionPat.matches(raw) || raw.startsWith("SERVICE AGREEMENT")
        when {
            // Blank lines add 0.45 line (about 7.7 pt) without checking space. The next drawn line
            // calls ensureSpace.
            raw.isBlank() -> y += lineH * 0.45f

            isSection -> {
                // Reserves 2.2 lines (about 37 pt) so a heading never sits alone at the bottom of
                // a page.
                ensureSpace(lineH * 2.2f)
                // Extra space before each numbered section (not the title line)
                if (sectionPat.matches(raw)) y += lineH * 0.4f
                // Orange vertical accent bar for numbered sections
                if (sectionPat.matches(raw)) {
                    // The bar runs from just under one line above the baseline to 2 pt below it.
                    val barY = y - lineH + 3f
                    canvas.drawRect(marginL, barY, marginL + 3f, y + 2f,
                        Paint().apply { color = cOrange; isAntiAlias = true })
                }
                // Lines matched only by the "SERVICE AGREEMENT" prefix get no bar, extra space or
                // indent.
                val indent = if (sectionPat.matches(raw)) 8f else 0f
                canvas.drawText(raw, marginL + indent, y,
                    makePaint(11f, cBlack, bold = true))
                y += lineH + 3f
            }

            else -> {
                val p = makePaint(10.5f, cGray)
                var cur = ""
                // Greedy wrap: words are added while the measured width stays within textW (495
                // pt). A word wider than that still starts its own line, unbroken.
                for (word in raw.split(" ")) {
                    val test = if (cur.isEmpty()) word else "$cur $word"
                    if (p.measureText(test) <= textW || cur.isEmpty()) cur = test
                    else {
                        ensureSpace(lineH); canvas.drawText(cur, marginL, y, p)
                        y += lineH; cur = word
                    }
                }
                if (cur.isNotEmpty()) {
                    ensureSpace(lineH); canvas.drawText(cur, marginL, y, p); y += lineH
                }
            }
        }
    }

    // ── SIGNATURE SECTION ─────────────────────────────────────────────────────
    ensureSpace(150f)
    y += 18f
    // Orange divider
    canvas.drawLine(marginL, y, marginR, y,
        Paint().apply { color = cOrange; strokeWidth = 1.2f; isAntiAlias = true })
    y += 14f

    canvas.drawText("SIGNATORIES", marginL, y, makePaint(10f, cOrange, bold = true))
    y += 22f

    val sigLineLen = 140f
    val colL       = marginL
    val colR       = centerX + 10f
    // A blank admin name shows the studio name in both the representative column and the footer.
    val preparedBy = adminDisplayName.ifBlank { studioName }

    // ── Digital signature image above the studio representative line ─────────
    if (sigBitmap != null) {
        val sigH = 44f
        // Keeps the aspect ratio at 44 pt high, capped at 140 pt wide. A 300×100 image gives 132
        // pt, and a 600×100 image gives 140 pt.
        val sigW = (sigBitmap.width * sigH / sigBitmap.height).coerceAtMost(sigLineLen)
        // The image box ends 4 pt above the representative's signature line.
        val dstAdmin = RectF(colR, y - sigH - 4f, colR + sigW, y - 4f)
        canvas.drawBitmap(sigBitmap, null, dstAdmin,
            Paint().apply { isAntiAlias = true; isFilterBitmap = true })
    }

    // Signature lines (always drawn)
    canvas.drawLine(colL, y, colL + sigLineLen, y, linePaint)
    canvas.drawLine(colR, y, colR + sigLineLen, y, linePaint)
    y += 13f

    // Labels
    canvas.drawText("CLIENT",                  colL, y, makePaint(8f, cMute, bold = true))
    canvas.drawText("STUDIO REPRESENTATIVE",   colR, y, makePaint(8f, cMute, bold = true))
    y += 14f

    // Names
    canvas.drawText(clientName,  colL, y, makePaint(10f, cBlack, bold = true))
    canvas.drawText(preparedBy,  colR, y, makePaint(10f, cBlack, bold = true))
    y += 13f

    // Sub-labels
    val clientSigLabel = if (agreed) "Digitally agreed" else "Signature"
    canvas.drawText(clientSigLabel, colL, y, makePaint(9f, cMute))
    canvas.drawText(studioName,     colR, y, makePaint(9f, cMute))

    // ── FOOTER ────────────────────────────────────────────────────────────────
    val fy = (pageH - 22).toFloat()
    canvas.drawLine(marginL, fy - 8f, marginR, fy - 8f,
        Paint().apply { color = cBorder; strokeWidth = 0.5f })
    val footerDate = SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date())
    canvas.drawText(
        "Prepared by $preparedBy · $studioName · $footerDate",
        centerX, fy,
        makePaint(8f, cMute, align = Paint.Align.CENTER)
    )

    // ── WRITE & CLOSE ─────────────────────────────────────────────────────────
    pdf.finishPage(page)
    // Spaces become underscores, then every character outside ASCII letters, digits and
    // underscores is dropped, so "Ana María" becomes "Ana_Mara". Files for the same client and
    // mode overwrite each other.
    val safeClient = clientName.replace(" ", "_").replace(Regex("[^A-Za-z0-9_]"), "")
    val filePrefix = if (agreed) "ServiceAgreement" else "ServiceAgreement_Preview"
    val file = File(context.cacheDir, "${filePrefix}_$safeClient.pdf")
    FileOutputStream(file).use { pdf.writeTo(it) }
    pdf.close()
    file
    } catch (_: Throwable) { null }
}
