package com.melnevex.tech.sim;

/**
 * A node that draws power from its wire network: declares what it wants and takes what was
 * delivered.
 */
interface WireLoad {

	/**
	 * 24 V, in millivolts.
	 */
	int MILLIVOLTS = 24_000;

	/**
	 * Resistance the load presents, in milliohms.
	 */
	int resistanceMilliohms();

	/**
	 * Current the load requests, in milliamps.
	 */
	int requestedMilliamps();

	/**
	 * Receives the delivered supply.
	 */
	PowerIn powerIn();

}
