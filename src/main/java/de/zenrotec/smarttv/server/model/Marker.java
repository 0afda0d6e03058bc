/*
 * Declares an empty interface; implementing it adds no methods or behaviour.
 */
package de.zenrotec.smarttv.server.model;

public interface Marker {

}
