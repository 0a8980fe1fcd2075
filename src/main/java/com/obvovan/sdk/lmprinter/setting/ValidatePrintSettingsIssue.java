/*
 * Holds one print-settings validation finding as a severity rank, a message and a numeric code,
 * and formats them into one line of text.
 */
package com.obvovan.sdk.lmprinter.setting;

public final class ValidatePrintSettingsIssue {

    public enum Rank { Error, Warning, Notice }

    private Rank rank;
    private String message;
    private int codeId;

    /**
     * Package-private, so only code in this package creates issues; no shown code changes the
     * fields afterwards.
     */
    ValidatePrintSettingsIssue(Rank rank, String message, int codeId) {
        this.rank = rank;
        this.message = message;
        this.codeId = codeId;
    }

    /**
     * For example, rank Warning, code 3 and message "x" give "Warning Code 3 : x" followed by a
     * newline.
     */
    public String description() {
        String values = "";
        switch (this.rank) {
            case Error: {
                values = "Error";
            } break;
            case Warning: {
                values = "Warning";
            } break;
            case Notice: {
                values = "Notice";
            } break;
        }

        values += " Code ";
        values += codeId;
        values += " : ";
        values += message;
        values += "\n";

        return values;
    }

    public Rank getRank() {
        return rank;
    }

    public String getMessage() {
        return message;
    }

    public int getCodeId() {
        return codeId;
    }
}
