/*
 * Holds the one switch that Logger checks before writing to logcat.
 */
package loggingconfig

class LoggerConfig(val enableLogging: Boolean)
