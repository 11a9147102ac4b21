// Stand-in for the TouchTest driver: woven into an app, it prints one line as each method runs.
package com.dalnonex.touchtest.driver;

public aspect TouchTestDriver
{
    before() : execution(* *(..)) && !within(TouchTestDriver)
    {
        System.out.println("[TouchTestDriver] " + thisJoinPointStaticPart.getSignature());
    }
}
