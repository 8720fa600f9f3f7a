/*
 * Lists the card types, each with a fixed minimum width, maximum width and minimum height; every
 * type has a maximum width of 12, and of() maps a name to its type.
 */
package kd.bos.nocode.restapi.constant;

import java.util.Optional;

public enum CardTypeEnum {
    APP_ENTRY(2, 12, 3),
    FREQUENTLY_USED_APP(2, 12, 3),
    FORM_ENTRY(2, 12, 3),
    OPERATION_ENTRY(2, 12, 3),
    FORM_LIST(4, 12, 5),
    STATISTICS(2, 12, 3),
    WF_STATISTICS(2, 12, 3),
    WF_MY_LAUNCH(3, 12, 3),
    WF_MY_HANDLE(3, 12, 4);

    private final int minW;
    private final int maxW;
    private final int minH;

    CardTypeEnum(int minW, int maxW, int minH) {
        this.minW = minW;
        this.maxW = maxW;
        this.minH = minH;
    }

    public int getMinW() {
        return minW;
    }

    public int getMaxW() {
        return maxW;
    }

    public int getMinH() {
        return minH;
    }

    /**
     * Compares names case-insensitively, so "form_list" yields FORM_LIST; a null or unknown name
     * returns an empty Optional instead of throwing.
     */
    public static Optional<CardTypeEnum> of(String constant) {
        for (CardTypeEnum value : CardTypeEnum.values()) {
            if (value.toString().equalsIgnoreCase(constant)) {
                return Optional.of(value);
            }
        }
        return Optional.empty();
    }
}
