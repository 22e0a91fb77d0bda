package pelvidex

/**
 * What UiExtractRuleHandler found when the user tapped the rule's target view: the page was
 * starred (collected), un-starred, or its state could not be read.
 */
interface ExtractCallback {
    fun onCollected()

    fun onUnCollected()

    fun onError(msg: String)
}
