/*
 * Implements BeaconCallback with an empty body and declares no members.
 */
package com.radiusnetworks.ibeacon.service;

public class BeaconDataAdapter implements BeaconCallback {}
