package app.pickupcode

/**
 * The pickup-code algorithm's answer inside a [UiUnitResult]; nothing reads its fields.
 */
class PickupCodeAlgResult
