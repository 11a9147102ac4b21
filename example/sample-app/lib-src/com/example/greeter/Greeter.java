/*
 * Library class of the sample app; greet puts a fixed greeting before the given name.
 */
package com.example.greeter;

public class Greeter
{
    public String greet(String name)
    {
        return "Hello from the " + name;
    }
}
