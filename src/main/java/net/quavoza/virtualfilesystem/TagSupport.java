/*
 * Declares an interface that has no methods or constants.
 */
package net.quavoza.virtualfilesystem;

public interface TagSupport {
}
