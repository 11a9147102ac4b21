/*
 * Entry point of the sample app; it prints the greeting from the library class.
 */
package com.example.app;

import com.example.greeter.Greeter;

public class MainActivity
{
    public static void main(String[] args)
    {
        System.out.println(new Greeter().greet("sample app"));
    }
}
