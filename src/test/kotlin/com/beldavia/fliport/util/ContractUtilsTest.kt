/*
 * Checks that a quote's fields fill in the default service contract template, and how
 * resolveAmountPaid chooses between a recorded paid amount and one found in notes.
 */
package com.beldavia.fliport.util

import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.model.Service
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ContractUtilsTest {
    private val template = Service().contractTemplate

    @Test
    fun fillsEveryPlaceholderFromTheQuote() {
        val quote = Quote(id = "qt-482913x", clientName = "Nova Films", title = "Brand Film", amount = 1000.0, amountPaid = 333.0)
        // A fixed agreed date keeps the output the same on every run.
        val contract = fillContractPlaceholders(template, quote, agreedDateOverride = "01 Mar 2026")

        // No "{{" left means every placeholder was replaced.
        assertFalse(contract.contains("{{"))
        assertTrue(contract.contains("between Brightframe Motion Works (\"Studio\") and Nova Films (\"Client\")"))
        // Only the quote id's digits become the quotation number.
        assertTrue(contract.contains("Quotation #482913"))
        assertTrue(contract.contains("The total project fee is K 1000."))
        assertTrue(contract.contains("agreed digitally on 01 Mar 2026"))
    }

    @Test
    fun paidAmountComesFromTheNotesWhenTheQuoteHasNone() {
        // With nothing recorded, the amount after "Payment of" is parsed with its thousands comma
        // dropped, giving 1500.5.
        assertTrue(resolveAmountPaid(0.0, "Payment of K 1,500.50 received") == 1500.5)
        // A recorded non-zero amount of 200.0 is kept over the 900 in the notes.
        assertTrue(resolveAmountPaid(200.0, "paid K 900") == 200.0)
        // An amount that the words "paid" or "payment of" do not lead to is no payment.
        assertTrue(resolveAmountPaid(0.0, "Client has not yet paid. Total K 5000") == 0.0)
        assertTrue(resolveAmountPaid(0.0, "Deposit unpaid, balance K 5000") == 0.0)
    }
}
