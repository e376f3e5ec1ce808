/*
 * A marker interface with no members.
 */
package net.quavoza;

public interface Filter {
}
