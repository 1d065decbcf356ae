package com.obvimex.enums;

/**
 * Constants shared by the experiment classes.
 */
public final class VesselEnums {

    /**
     * Variation a user is placed in; NOTAVAILABLE when the experiment chose none.
     */
    public enum TestVariation {
        /**
         * A to D are the only variations; NOTAVAILABLE means none.
         */
        A, B, C, D, NOTAVAILABLE
    }
}
