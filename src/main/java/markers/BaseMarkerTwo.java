/*
 * Declares an abstract class that is empty, with no fields or methods.
 */
package markers;

public abstract class BaseMarkerTwo {
}
