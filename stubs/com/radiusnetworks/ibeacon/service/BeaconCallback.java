package com.radiusnetworks.ibeacon.service;

/**
 * Stand-in for the Radius Networks iBeacon library's callback (not served): no members are used.
 */
public interface BeaconCallback {
}
