// Stand-in for the Batch unlock service's listener for offers it grants on its own (the stand-in grants none).
package com.batch.android;

public interface BatchUnlockListener {
    void onRedeemAutomaticOffer(Offer offer);
}
