/*
 * Stand-in for the AWS Mobile SDK's region list, written for this project only (no AWS here):
 * just the region the app names.
 */
package com.amazonaws.regions;

public enum Regions {
    AP_SOUTH_1
}
