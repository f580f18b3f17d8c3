/*
 * Holds one fixed integer layout identifier as a compile-time constant.
 */
package app.resources;

public final class LayoutIds {
    public static final int layoutId = 2130903044;
}
