package com.jaldarix.tools;

/**
 * Only the type of an unused field of ListSpheresFragment; positions come from
 * SearchByCityActivity.
 */
public class GpsManager {
}
