// Stand-in for the Batch unlock service's granted offer: the stand-in never grants one.
package com.batch.android;

public class Offer {
}
