/*
 * Holds an empty main method, which does nothing when run.
 */
package com.evmeren.cas.sso.util;

public class Testjson {

    public static void main(String[] args) {
    }

}
