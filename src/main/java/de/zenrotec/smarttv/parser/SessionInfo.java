/*
 * Holds the session id text parsed by SessionHandler.
 */
package de.zenrotec.smarttv.parser;

/**
 * Данные сеанса
 */
public final class SessionInfo {
    public String sessionId;
}
