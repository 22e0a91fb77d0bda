package app.taxi

data class TaxiCollection(val content: String? = null) {
    // Note that this implementation is the same as the data class generated one, except for the class name
    override fun toString(): String {
        // The printed prefix is TTTaxiCollection, not the class name.
        return "TTTaxiCollection(content=$content)"
    }
}
