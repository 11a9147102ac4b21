/*
 * Declares an empty public class with no fields or methods.
 */
package com.example.obf;

public class a {}
