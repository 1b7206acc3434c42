/*
 * Logging sink for client messages, with four levels from SEVERE to FINE.
 */
package net.obsalio.xra.javaclient;

public interface XraLogger {

	enum Level { SEVERE, WARNING, INFO, FINE }

	void log(Level level, String message);
}
