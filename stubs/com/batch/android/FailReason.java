// Stand-in for the Batch unlock service's reasons a promo code is refused; toString() reads as a message.
package com.batch.android;

public enum FailReason {
    SERVICE_NOT_AVAILABLE("The promo code service is not available in this build");

    private final String message;

    FailReason(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
