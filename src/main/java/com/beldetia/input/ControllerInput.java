/*
 * Declares an empty public class with no fields or methods.
 */
package com.beldetia.input;

public class ControllerInput {
}
