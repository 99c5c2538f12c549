/*
 * Declares an empty final class with no fields or methods.
 */
package JalbeBex;

public final class MeasurementParser$$ExternalSyntheticBackport0 {}
