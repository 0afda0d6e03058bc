/*
 * Holds the standby flag text that StandbyHandler reads from e2instandby.
 */
package de.zenrotec.smarttv.model;

public final class StandbyStatus {
    public String inStandby;
}
