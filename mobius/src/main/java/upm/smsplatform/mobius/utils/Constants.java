/*
 * Holds two numeric constants shared across the module.
 */
package upm.smsplatform.mobius.utils;

public class Constants {
    public static final long CURRENCY_VALUE_MULTIPLIER = 1000000L;
    public static final int DEFAULT_MAX_OCTETS = 140;
}
