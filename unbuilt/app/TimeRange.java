/*
 * Two time span choices: a day or a year.
 */
package app;

public enum TimeRange {
    DAY,
    YEAR
}
