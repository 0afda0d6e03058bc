/*
 * Receiver states from getPowerState, which returns OFFLINE when no valid answer arrives.
 */
package de.zenrotec.smarttv;

public enum PowerState {
	STANDBY, ONLINE, OFFLINE
}
