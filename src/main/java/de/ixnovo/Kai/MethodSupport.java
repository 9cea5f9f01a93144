/*
 * Declares an empty abstract type that adds no fields or methods.
 */
package de.ixnovo.Kai;

public abstract class MethodSupport {
    
}
