// Stand-in for the Batch unlock service's details on a refused promo code.
package com.batch.android;

public class CodeErrorInfo {
    private final String message;

    public CodeErrorInfo(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
