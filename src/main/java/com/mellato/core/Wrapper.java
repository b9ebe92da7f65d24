/*
 * Outside code can build a Wrapper only through its Object constructor, and both public members
 * have empty bodies.
 */
package com.mellato.core;

public class Wrapper {

    /**
     * Being private, this no-argument constructor keeps callers outside the class from skipping
     * the Object argument.
     */
    private Wrapper() {
    }

    public Wrapper(Object o) {

    }

    public void startWrapper(int level) {
    }
}
