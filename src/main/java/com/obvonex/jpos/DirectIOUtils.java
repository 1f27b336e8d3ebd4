/*
 * Argument checks for directIO-style calls: each throws JposException with JPOS_E_ILLEGAL when an
 * int array or object is null or an array is shorter than a minimum length.
 */
package com.obvonex.jpos;

import jpos.JposException;

import static jpos.JposConst.JPOS_E_ILLEGAL;

public class DirectIOUtils {

    public static void checkDataNotNull(int[] data) throws JposException {
        if (data == null)
            throw new JposException(JPOS_E_ILLEGAL, "Data is null");
    }

    public static void checkObjectNotNull(Object object) throws JposException {
        if (object == null)
            throw new JposException(JPOS_E_ILLEGAL, "Object is null");
    }

    public static void checkDataLength(int[] data, int min) throws JposException {
        checkDataNotNull(data);
        // A length equal to min passes; min 2 rejects {5} with "Data too short (min = 2)".
        if (data.length < min) {
            throw new JposException(JPOS_E_ILLEGAL, String.format("Data too short (min = %d)", min));
        }
    }

    public static void checkObjectLength(Object[] objects, int min) throws JposException {
        checkObjectNotNull(objects);
        if (objects.length < min) {
            throw new JposException(JPOS_E_ILLEGAL, String.format("Object too short (min = %d)", min));
        }
    }
}
