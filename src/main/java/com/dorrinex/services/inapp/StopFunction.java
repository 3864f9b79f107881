/*
 * Declares an empty class with no fields or methods.
 */
package com.dorrinex.services.inapp;

public class StopFunction {
}
