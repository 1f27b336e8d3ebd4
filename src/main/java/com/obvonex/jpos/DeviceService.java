/*
 * Lets the service factory pass its JposEntry configuration to a created service.
 */
package com.obvonex.jpos;

import jpos.config.JposEntry;

public interface DeviceService {

    void setJposEntry(JposEntry entry);

}
