/*
 * Declares an empty public class with no fields or methods.
 */
package com.core.aiv;

public class AivApplication1 {
}
