/*
 * Turns the numeric template codes into layout kinds; AdView switches on these constants to choose
 * the view class for a template.
 */
package com.lormevio.accounting.ad;

/**
 * The layout an ad template is shown in, by the code that template_type carries.
 */
public enum AdTemplateType {
    H_SCROLL(1),
    SCRATCH(2),
    NOTICE(3),
    BANNER(4),
    CHECK(5),
    LIST(6),
    BLOCK(7),
    LINK(8),
    GRID(9),
    PUBLICITY(10),
    BCMS(11),
    XZB(12);

    private final int value;

    AdTemplateType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Null for a code that no type has.
     */
    public static AdTemplateType fromValue(int value) {
        // A linear scan over all twelve constants; a code such as 0 or 13 matches none of them and
        // gives null.
        for (AdTemplateType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
