/*
 * Builds notification emails for a client portal, with one function per event. Each function
 * returns a Triple holding the subject, a full HTML document and a one-line plain-text
 * alternative. Every HTML body is built by passing an event-specific fragment to the private wrap,
 * which places it inside a shared page with inline CSS, a header showing the studio name and a
 * footer. The escape helper HTML-encodes selected values before they are interpolated into
 * fragments, while subjects and plain-text versions take the raw strings. The functions keep no
 * state, so they can be called in any order.
 */
package com.beldavia.fliport.util

import android.text.TextUtils

/**
 * Branded HTML email templates for all Fliport notification events.
 * Each method returns a Triple of (subject, htmlBody, plainTextVersion).
 */
object EmailTemplates {

    /**
     * Hex colors interpolated into the CSS in wrap. ORANGE marks the header's top border, the
     * highlight box edge and the button, and GRAY is also reused in the inline list style of
     * accountActivated.
     */
    private const val ORANGE = "#FF8C00"
    private const val DARK   = "#111111"
    private const val GRAY   = "#555555"
    private const val LIGHT  = "#F5F5F5"
    private const val WHITE  = "#FFFFFF"

    // What a client typed or named goes into the HTML as text, with its markup characters escaped.
    private fun escape(text: String): String = TextUtils.htmlEncode(text)

    /**
     * Returns a complete HTML page with body placed as given inside the .body div, so callers must
     * pass ready-made markup. studioName appears in the h1 and in the footer sentence. The
     * template text starts at column zero, so trimIndent removes no indentation and only drops the
     * blank first and last lines of the raw string. Fragments rely on the .highlight class defined
     * here for their boxed detail rows.
     */
    private fun wrap(studioName: String, body: String): String = """
<!DOCTYPE html>
<html lang="en">
<head>
<meta charset="UTF-8"/>
<meta name="viewport" content="width=device-width,initial-scale=1"/>
<style>
  body{margin:0;padding:0;background:$LIGHT;font-family:Arial,Helvetica,sans-serif;color:$DARK;}
  .wrap{max-width:600px;margin:32px auto;background:$WHITE;border-radius:12px;overflow:hidden;box-shadow:0 2px 12px rgba(0,0,0,.08);}
  .header{background:$DARK;padding:24px 32px;border-top:4px solid $ORANGE;}
  .header h1{margin:0;color:$WHITE;font-size:20px;font-weight:700;letter-spacing:-.3px;}
  .header p{margin:4px 0 0;color:#aaa;font-size:13px;}
  .body{padding:28px 32px;}
  .body p{margin:0 0 14px;font-size:15px;line-height:1.6;color:$GRAY;}
  .body strong{color:$DARK;}
  .highlight{background:$LIGHT;border-left:3px solid $ORANGE;padding:12px 16px;border-radius:0 8px 8px 0;margin:16px 0;}
  .highlight p{margin:0;font-size:14px;}
  .btn{display:inline-block;margin:20px 0 4px;padding:13px 28px;background:$ORANGE;color:#000 !important;text-decoration:none;border-radius:8px;font-weight:700;font-size:14px;}
  .footer{background:$LIGHT;padding:16px 32px;text-align:center;border-top:1px solid #e0e0e0;}
  .footer p{margin:0;font-size:11px;color:#aaa;}
</style>
</head>
<body>
<div class="wrap">
  <div class="header">
    <h1>$studioName</h1>
    <p>Client Portal Notification</p>
  </div>
  <div class="body">$body</div>
  <div class="footer"><p>This is an automated notification from $studioName's client portal. Do not reply to this email.</p></div>
</div>
</body>
</html>
""".trimIndent()

    // ── 1. New Client Sign-up (→ Admin) ─────────────────────────────────────────
    fun newSignup(
        studioName: String,
        clientName: String,
        clientEmail: String,
        serviceCategory: String,
        projectBrief: String
    ): Triple<String, String, String> {
        // The subject is plain text, so the client name goes in unescaped, while the HTML below
        // encodes it.
        val subject = "🆕 New Client Sign-up: $clientName"
        // The service and brief rows are emitted only when isNotBlank holds, so an empty or
        // all-whitespace value leaves no empty label in the box.
        val html = wrap(studioName, """
<p>Hi there,</p>
<p>A new client has submitted an access request through your portal.</p>
<div class="highlight">
  <p><strong>Name:</strong> ${escape(clientName)}</p>
  <p><strong>Email:</strong> ${escape(clientEmail)}</p>
  ${if (serviceCategory.isNotBlank()) "<p><strong>Service:</strong> ${escape(serviceCategory)}</p>" else ""}
  ${if (projectBrief.isNotBlank()) "<p><strong>Brief:</strong> ${escape(projectBrief)}</p>" else ""}
</div>
<p>Log into the Fliport admin panel to review and activate this account.</p>
""")
        // The plain line names the service even when it is blank, which then reads as "Service:
        // .", and it never includes the project brief.
        val plain = "New client sign-up: $clientName ($clientEmail). Service: $serviceCategory. Review in your admin panel."
        return Triple(subject, html, plain)
    }

    // ── 2. Account Activated (→ Client) ─────────────────────────────────────────
    fun accountActivated(
        studioName: String,
        clientName: String,
        adminName: String
    ): Triple<String, String, String> {
        val subject = "✅ Your $studioName account is now active!"
        val html = wrap(studioName, """
<p>Hi ${escape(clientName)},</p>
<p>Great news! Your account has been reviewed and is now <strong>active</strong>.</p>
<p>You can now log in to your client portal to:</p>
<ul style="margin:0 0 16px;padding-left:20px;color:$GRAY;line-height:1.8;">
  <li>Track your project progress</li>
  <li>View and download your files</li>
  <li>Review your invoices and billing</li>
  <li>Chat directly with the studio team</li>
</ul>
<p>If you have any questions, feel free to message us through the portal.</p>
<p>Warm regards,<br/><strong>$adminName</strong><br/><em>$studioName</em></p>
""")
        // Signed with adminName, matching the signature block of the HTML version.
        val plain = "Hi $clientName, your $studioName client account is now active. Log in to your portal to track your project. — $adminName"
        return Triple(subject, html, plain)
    }

    // ── 3. New Message → Client ──────────────────────────────────────────────────
    fun newMessageToClient(
        studioName: String,
        clientName: String,
        adminName: String,
        messagePreview: String
    ): Triple<String, String, String> {
        val subject = "💬 New message from $studioName"
        // Messages longer than 160 characters are cut to 157 and given a one-character ellipsis. A
        // 200-character message therefore becomes 158 characters, while one of exactly 160 passes
        // through untouched. The same preview feeds both the HTML and the plain text.
        val preview = if (messagePreview.length > 160) messagePreview.take(157) + "…" else messagePreview
        val html = wrap(studioName, """
<p>Hi ${escape(clientName)},</p>
<p>You have a new message from <strong>$adminName</strong> at $studioName:</p>
<div class="highlight"><p>"$preview"</p></div>
<p>Log into your client portal to read the full message and reply.</p>
<p>Warm regards,<br/><strong>$studioName</strong></p>
""")
        val plain = "Hi $clientName, you have a new message from $adminName: \"$preview\". Log into your portal to reply."
        return Triple(subject, html, plain)
    }

    // ── 4. New Message → Admin ───────────────────────────────────────────────────
    fun newMessageToAdmin(
        studioName: String,
        clientName: String,
        clientEmail: String,
        messagePreview: String
    ): Triple<String, String, String> {
        val subject = "💬 New message from $clientName"
        // Uses the same 160/157 cut as newMessageToClient. Because the HTML escapes the preview
        // only after truncation, the cut can never land inside an entity such as &amp;.
        val preview = if (messagePreview.length > 160) messagePreview.take(157) + "…" else messagePreview
        val html = wrap(studioName, """
<p>Hi,</p>
<p><strong>${escape(clientName)}</strong> (${escape(clientEmail)}) sent you a message through the portal:</p>
<div class="highlight"><p>"${escape(preview)}"</p></div>
<p>Log into the Fliport admin panel to reply.</p>
""")
        // The plain text carries the client's values without encoding, since it is not parsed as
        // markup.
        val plain = "$clientName ($clientEmail) sent a message: \"$preview\". Log into your admin panel to reply."
        return Triple(subject, html, plain)
    }

    // ── 5. Task Status Update → Client ───────────────────────────────────────────
    fun taskStatusUpdate(
        studioName: String,
        clientName: String,
        taskTitle: String,
        status: String,
        adminName: String
    ): Triple<String, String, String> {
        // Status is matched case-insensitively, so "done", "Completed" and "APPROVED" all give "✅
        // Completed". An unknown value such as "blocked" falls through unchanged and keeps its
        // original casing rather than the uppercased form.
        val statusLabel = when (status.uppercase()) {
            "IN_PROGRESS"              -> "🔄 In Progress"
            "REVIEW"                   -> "👀 Under Review"
            "DONE", "COMPLETED", "APPROVED" -> "✅ Completed"
            else                       -> status
        }
        // The label leads the subject: status IN_PROGRESS for task Logo at a studio named Studio
        // yields "🔄 In Progress: Logo — Studio".
        val subject = "$statusLabel: $taskTitle — $studioName"
        val html = wrap(studioName, """
<p>Hi ${escape(clientName)},</p>
<p>There's an update on one of your project tasks:</p>
<div class="highlight">
  <p><strong>Task:</strong> $taskTitle</p>
  <p><strong>Status:</strong> $statusLabel</p>
</div>
<p>Log into your client portal to view the full project timeline and any files attached to this task.</p>
<p>Warm regards,<br/><strong>$adminName</strong><br/><em>$studioName</em></p>
""")
        // The mapped label, not the raw status, is repeated here, so the plain and HTML versions
        // show the same wording.
        val plain = "Hi $clientName, your task \"$taskTitle\" has been updated to: $statusLabel. Check your portal for details. — $adminName, $studioName"
        return Triple(subject, html, plain)
    }

    // ── 6. File Shared → Client ───────────────────────────────────────────────────
    fun fileSharedWithClient(
        studioName: String,
        clientName: String,
        fileName: String,
        adminName: String
    ): Triple<String, String, String> {
        // The file name is shown in the subject and again as the bold content of the highlight
        // box.
        val subject = "📎 New file shared: $fileName"
        val html = wrap(studioName, """
<p>Hi ${escape(clientName)},</p>
<p>A new file has been shared with you by <strong>$adminName</strong> at $studioName:</p>
<div class="highlight"><p><strong>$fileName</strong></p></div>
<p>Log into your client portal to view and download the file.</p>
<p>Warm regards,<br/><strong>$studioName</strong></p>
""")
        val plain = "Hi $clientName, a new file \"$fileName\" has been shared with you by $adminName. Check your portal files tab."
        return Triple(subject, html, plain)
    }

    // ── 7. File Uploaded by Client → Admin ────────────────────────────────────────
    fun fileUploadedByClient(
        studioName: String,
        clientName: String,
        clientEmail: String,
        fileName: String
    ): Triple<String, String, String> {
        // Addressed to the admin, so the greeting carries no name. The client's name, email and
        // the file name are encoded before insertion.
        val subject = "📎 File uploaded by $clientName"
        val html = wrap(studioName, """
<p>Hi,</p>
<p><strong>${escape(clientName)}</strong> (${escape(clientEmail)}) has uploaded a file for your review:</p>
<div class="highlight"><p><strong>${escape(fileName)}</strong></p></div>
<p>Log into the Fliport admin panel to review and approve or reject this file.</p>
""")
        val plain = "$clientName ($clientEmail) uploaded a file: \"$fileName\". Review it in your admin panel."
        return Triple(subject, html, plain)
    }

    // ── 8. Invoice Sent → Client ──────────────────────────────────────────────────
    fun invoiceSentToClient(
        studioName: String,
        clientName: String,
        invoiceTitle: String,
        amount: String,
        adminName: String
    ): Triple<String, String, String> {
        // The amount arrives as an already formatted string and is inserted verbatim; no currency
        // or number formatting happens here.
        val subject = "🧾 Invoice from $studioName: $invoiceTitle"
        val html = wrap(studioName, """
<p>Hi ${escape(clientName)},</p>
<p>A new invoice has been created for you by $studioName.</p>
<div class="highlight">
  <p><strong>Invoice:</strong> $invoiceTitle</p>
  <p><strong>Amount:</strong> $amount</p>
</div>
<p>Log into your client portal to view the full invoice and payment details.</p>
<p>Warm regards,<br/><strong>$adminName</strong><br/><em>$studioName</em></p>
""")
        val plain = "Hi $clientName, a new invoice \"$invoiceTitle\" for $amount has been created. Check your billing tab. — $adminName, $studioName"
        return Triple(subject, html, plain)
    }

    // ── 9. Payment Received → Admin ───────────────────────────────────────────────
    fun paymentReceived(
        studioName: String,
        clientName: String,
        clientEmail: String,
        amount: String,
        method: String
    ): Triple<String, String, String> {
        // Amount and method are passed through as given, and the same values appear in the plain
        // line below.
        val subject = "💰 Payment received from $clientName"
        val html = wrap(studioName, """
<p>Hi,</p>
<p>A payment has been received through the client portal:</p>
<div class="highlight">
  <p><strong>Client:</strong> ${escape(clientName)} (${escape(clientEmail)})</p>
  <p><strong>Amount:</strong> $amount</p>
  <p><strong>Method:</strong> $method</p>
</div>
<p>Review the client's account in the Fliport admin panel.</p>
""")
        // The plain version joins amount and method with "via", e.g. amount "150 EUR" and method
        // "card" give "150 EUR via card".
        val plain = "Payment received from $clientName ($clientEmail): $amount via $method."
        return Triple(subject, html, plain)
    }
}
