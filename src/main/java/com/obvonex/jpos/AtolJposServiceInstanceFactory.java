/*
 * Creates JavaPOS service instances for the JavaPOS loader. It sets up log4j from a properties
 * file and passes an optional driver log count on as a system property. It then builds the class
 * named in the entry's serviceClass property through its public no-argument constructor and hands
 * it the entry. That class must implement both JposServiceInstance and DeviceService.
 */
package com.obvonex.jpos;

import java.io.File;
import java.lang.reflect.Constructor;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class AtolJposServiceInstanceFactory implements JposServiceInstanceFactory, JposConst {
    private static Logger logger = Logger.getLogger(AtolJposServiceInstanceFactory.class);

    @Override
    public JposServiceInstance createInstance(String logicalName, JposEntry entry) throws JposException {
        // Without properties.dir the file name is resolved against the working directory; with it
        // set to /etc/pos on Unix, the path becomes /etc/pos/atol_log.properties.
        String logConfigFile = "atol_log.properties";
        final String propDir = System.getProperty("properties.dir");
        if (propDir != null && !propDir.isEmpty())
            logConfigFile = propDir + File.separator + logConfigFile;

        // Runs on every createInstance call, so each new instance reloads the logging
        // configuration.
        PropertyConfigurator.configure(logConfigFile);

        if (!entry.hasPropertyWithName("serviceClass"))
            throw new JposException(JPOS_E_NOSERVICE, "The JposEntry does not contain the 'serviceClass' property");

        JposServiceInstance serviceInstance = null;
        try {
            if (entry.hasPropertyWithName("driverLogsCount")) {
                System.setProperty("driver.logs.count", entry.getProp("driverLogsCount").getValueAsString());
            }

            String className = (String) entry.getPropertyValue("serviceClass");
            Class serviceClass = Class.forName(className);
            Class[] params = new Class[0];
            Constructor ctor = serviceClass.getConstructor(params);
            serviceInstance = (JposServiceInstance) ctor.newInstance();
            // The cast throws ClassCastException if the class is not a DeviceService; the catch
            // below turns that, like every other failure here, into JPOS_E_NOSERVICE with the
            // cause attached.
            DeviceService ds = (DeviceService) serviceInstance;
            ds.setJposEntry(entry);
            return serviceInstance;
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.fatal("Could not create the service instance!", ex);
            throw new JposException(JPOS_E_NOSERVICE, "Could not create the service instance!", ex);
        }
    }
}
