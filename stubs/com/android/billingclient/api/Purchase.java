package com.android.billingclient.api;

/** Stand-in for Play Billing's Purchase: this build buys nothing through Play Billing, so it has no members. */
public class Purchase {
}
