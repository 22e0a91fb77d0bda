package app.prisavan.rule

import com.google.gson.annotations.SerializedName

/**
 * A field value that the pattern finds marks the bill as this transaction type ("expenses",
 * "income").
 */
data class TransactionTypeRule(
    @SerializedName("pattern") val pattern: String,
    @SerializedName("transactionType") val transactionType: String
)
