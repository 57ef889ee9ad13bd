// Stand-in for the Batch unlock service's listener for the result of redeeming a promo code.
package com.batch.android;

public interface BatchCodeListener {
    void onRedeemCodeSuccess(String code, Offer offer);

    void onRedeemCodeFailed(String code, FailReason reason, CodeErrorInfo codeErrorInfo);
}
