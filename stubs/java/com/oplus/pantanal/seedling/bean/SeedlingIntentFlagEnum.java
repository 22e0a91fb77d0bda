/* Stand-in for the card SDK's intent flags: START shows or refreshes a card, END removes it. */
package com.oplus.pantanal.seedling.bean;

public enum SeedlingIntentFlagEnum {
    START(1),
    END(2);

    private final int value;

    SeedlingIntentFlagEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
