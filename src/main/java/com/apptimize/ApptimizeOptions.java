package com.apptimize;

/**
 * Handed to the controller and given back by it; the controller calls none of its members.
 */
public class ApptimizeOptions {
}
