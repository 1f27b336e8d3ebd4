/*
 * Serves a JavaPOS cash drawer through a Device reached on port fptrPort, which is 7777 unless the
 * entry sets it. open reads the entry, moves the state to IDLE and unfreezes events, which starts
 * an events thread; claim then creates and connects the Device and starts a poll thread. Every 500
 * ms the poll thread reads the drawer and, on a change, queues a StatusUpdateEvent that the events
 * thread delivers through callbacks in queue order. Drawer reads and commands lock on the Device
 * object. release stops polling and closes the Device; close also freezes events and returns to
 * CLOSED.
 */
package com.obvonex.jpos.cashdrawer;

import com.obvonex.drivers.DriverException;
import com.obvonex.drivers.cashdrawer.Device;
import com.obvonex.jpos.DeviceService;
import com.obvonex.jpos.JposEntryReader;
import com.obvonex.jpos.events.StatusUpdateEventRunnable;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Vector;

import jpos.CashDrawerConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.StatusUpdateEvent;
import jpos.services.CashDrawerService113;
import jpos.services.EventCallbacks;

import org.apache.log4j.Logger;

public class CashDrawerService implements DeviceService, CashDrawerService113, JposConst, CashDrawerConst {
    /**
     * Encoded as JavaPOS major * 1000000 + minor * 1000 + build, so 1013001 is version 1.13.1,
     * which matches CashDrawerService113.
     */
    private static final int SERVICE_VERSION = 1013001;
    private static final String SERVICE_DESCRIPTION = "Cash Drawer Service, ATOL";
    private static final String PHYSICAL_DEVICE_DESCRIPTION = "ATOL: Fiscal Printer";
    private static final String PHYSICAL_DEVICE_NAME = "ATOL: Fiscal Printer";

    private static Logger logger = Logger.getLogger(CashDrawerService.class);

    private JposEntry jposEntry = null;

    private boolean claimed;
    private boolean opened;
    private boolean enabled;

    private Device device;
    /**
     * Starts true, so no event is delivered until open unfreezes events.
     */
    private boolean freezeEvents = true;
    private int state = JPOS_S_CLOSED;
    private EventCallbacks callbacks;
    /**
     * Port passed to Device.connect; open replaces it with the entry's fptrPort property when that
     * property is present.
     */
    private int fptrPort = 7777;

    /**
     * Names the current events worker; a worker keeps running only while this field still refers
     * to its own thread, and setFreezeEvents changes it.
     */
    private Thread eventsThread = null;
    /**
     * Queue of pending event deliveries; its monitor guards it and also carries the wait and
     * notifyAll between producers and the events thread.
     */
    private Vector<Runnable> events = new Vector<>();
    /**
     * Loop flag of the poll thread; stopPoll clears it and then waits for the thread to end.
     */
    private boolean deviceThreadEnabled = false;
    private Thread deviceThread;

    /**
     * Last drawer status sent as an event; it starts as closed, so a drawer that is closed at the
     * first poll sends nothing.
     */
    private int cashDrawerStatus = CASH_SUE_DRAWERCLOSED;

    private String checkHealthText = "";

    /**
     * Logs the stack trace and then always throws: a JposException is rethrown unchanged, and any
     * other exception becomes JPOS_E_FAILURE carrying its message.
     */
    private void handleException(Exception e) throws JposException {
        StringWriter errors = new StringWriter();
        e.printStackTrace(new PrintWriter(errors));
        logger.error(errors.toString());
        if (e instanceof JposException)
            throw (JposException) e;
        if (e instanceof DriverException) {
        }
        throw new JposException(JPOS_E_FAILURE, e.getMessage());
    }

    /**
     * Any state other than CLOSED counts as opened; only the two firmware capability getters call
     * this.
     */
    private void checkOpened() throws JposException {
        if (state == JPOS_S_CLOSED) {
            throw new JposException(JPOS_E_CLOSED);
        }
    }

    /**
     * Only compareFirmwareVersion and updateFirmware call this; the drawer methods work whether or
     * not the device is enabled.
     */
    private void checkEnabled() throws JposException {
        if (!enabled) {
            throw new JposException(JPOS_E_DISABLED);
        }
    }

    @Override
    public void setJposEntry(JposEntry entry) {
        jposEntry = entry;
    }

    @Override
    public int getCapPowerReporting() throws JposException {
        logger.debug("getCapPowerReporting()");
        int result = 0;
        try {
            result = JPOS_PR_STANDARD;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapPowerReporting = " + result);
        return result;
    }

    @Override
    public int getPowerNotify() throws JposException {
        logger.debug("getPowerNotify()");
        int result = 0;
        try {
            result = powerNotify;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getPowerNotify = " + result);
        return result;
    }

    private int powerNotify = JPOS_PN_DISABLED;

    /**
     * Stores any value without checking it; only JPOS_PN_ENABLED makes powerNotify(int) queue
     * events.
     */
    @Override
    public void setPowerNotify(int value) throws JposException {
        logger.debug("setPowerNotify(" + value + ")");
        try {
            powerNotify = value;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("setPowerNotify = OK");
    }

    private int powerState = JPOS_PS_UNKNOWN;

    /**
     * Queues a power event only when notification is enabled and the state differs from the last
     * one. powerState is updated in every case, so a change made while notification was off is
     * never reported later. States without a case, such as JPOS_PS_UNKNOWN, are stored with no
     * event.
     */
    private void powerNotify(int state) {
        if (powerNotify == JPOS_PN_ENABLED) {
            if (state != powerState) {
                switch (state) {
                    case JPOS_PS_ONLINE:
                        statusUpdateEvent(JPOS_SUE_POWER_ONLINE);
                        break;
                    case JPOS_PS_OFF:
                        statusUpdateEvent(JPOS_SUE_POWER_OFF);
                        break;
                    case JPOS_PS_OFFLINE:
                        statusUpdateEvent(JPOS_SUE_POWER_OFFLINE);
                        break;
                    case JPOS_PS_OFF_OFFLINE:
                        statusUpdateEvent(JPOS_SUE_POWER_OFF_OFFLINE);
                        break;
                }
            }
        }
        powerState = state;
    }

    @Override
    public int getPowerState() throws JposException {
        logger.debug("getPowerState()");
        int result = JPOS_PS_UNKNOWN;
        try {
            result = powerState;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getPowerState = " + result);
        return result;
    }

    @Override
    public boolean getCapStatus() throws JposException {
        logger.debug("getCapStatus()");
        boolean result = true;
        try {
            result = true;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapStatus = " + result);
        return result;
    }

    /**
     * Needs a prior claim, because claim creates device. It connects again if the claim-time
     * connect failed or the link dropped, then reads the drawer under the device lock so the read
     * cannot interleave with a poll.
     */
    @Override
    public boolean getDrawerOpened() throws JposException {
        logger.debug("getDrawerOpened()");
        boolean result = true;
        try {
            if (!device.isConnected()) device.connect(fptrPort);
            synchronized (device) {
                result = device.getOpened();
            }
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getDrawerOpened = " + result);
        return result;
    }

    /**
     * Uses the same reconnect and locking as getDrawerOpened; any failure reaches the caller
     * through handleException.
     */
    @Override
    public void openDrawer() throws JposException {
        logger.debug("openDrawer()");
        try {
            if (!device.isConnected()) device.connect(fptrPort);
            synchronized (device) {
                device.openDrawer();
            }
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("openDrawer = OK");
    }

    /**
     * The beep arguments are only logged. There is no timeout: the call returns only once the
     * drawer reads closed or an exception ends it, and an interrupt during the sleep surfaces as
     * JPOS_E_FAILURE.
     */
    @Override
    public void waitForDrawerClose(int beepTimeout, int beepFrequency, int beepDuration, int beepDelay) throws JposException {
        logger.debug("waitForDrawerClose(" + beepTimeout + ", " + beepFrequency + ", " + beepDuration + ", " + beepDelay + ")");
        try {
            // Asks the drawer every 100 ms until it reports closed. The printer gives no beep.
            if (!device.isConnected()) device.connect(fptrPort);
            while (true) {
                synchronized (device) {
                    if (!device.getOpened()) break;
                }
                // The sleep runs outside the lock, so the poll thread and other callers can use
                // the device between checks.
                Thread.sleep(100);
            }
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("waitForDrawerClose = OK");
    }

    @Override
    public String getCheckHealthText() throws JposException {
        logger.debug("getCheckHealthText()");
        String result = "";
        try {
            result = checkHealthText;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCheckHealthText = " + result);
        return result;
    }

    @Override
    public boolean getClaimed() throws JposException {
        logger.debug("getClaimed()");
        boolean result = false;
        try {
            result = claimed;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getClaimed = " + result);
        return result;
    }

    @Override
    public boolean getDeviceEnabled() throws JposException {
        logger.debug("getDeviceEnabled()");
        boolean result = false;
        try {
            result = enabled;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getDeviceEnabled = " + result);
        return result;
    }

    /**
     * Only stores the flag; nothing is sent to the device.
     */
    @Override
    public void setDeviceEnabled(boolean value) throws JposException {
        logger.debug("setDeviceEnabled(" + value + ")");
        try {
            enabled = value;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("setDeviceEnabled = OK");
    }

    @Override
    public String getDeviceServiceDescription() throws JposException {
        logger.debug("getDeviceServiceDescription()");
        String result = "";
        try {
            result = SERVICE_DESCRIPTION;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getDeviceServiceDescription = " + result);
        return result;
    }

    @Override
    public int getDeviceServiceVersion() throws JposException {
        logger.debug("getDeviceServiceVersion()");
        int result = 0;
        try {
            result = SERVICE_VERSION;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getDeviceServiceVersion = " + result);
        return result;
    }

    @Override
    public boolean getFreezeEvents() throws JposException {
        logger.debug("getFreezeEvents()");
        boolean result = false;
        try {
            result = freezeEvents;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getFreezeEvents = " + result);
        return result;
    }

    @Override
    public void setFreezeEvents(boolean value) throws JposException {
        logger.debug("setFreezeEvents(" + value + ")");
        try {
            if (value != freezeEvents) {
                freezeEvents = value;
                if (!value) {
                    // Each unfreeze starts a new worker, which keeps running while eventsThread
                    // still refers to it.
                    eventsThread = new Thread(new EventsWorker(this));
                    eventsThread.start();
                } else {
                    // Clearing eventsThread tells the worker to stop, and notifyAll wakes it if it
                    // is waiting. Events still in the queue stay there and are delivered after the
                    // next unfreeze.
                    eventsThread = null;
                    synchronized (events) {
                        events.notifyAll();
                    }
                }
            }
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getFreezeEvents = OK");
    }

    @Override
    public String getPhysicalDeviceDescription() throws JposException {
        logger.debug("getPhysicalDeviceDescription()");
        String result = "";
        try {
            result = PHYSICAL_DEVICE_DESCRIPTION;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getPhysicalDeviceDescription = " + result);
        return result;
    }

    @Override
    public String getPhysicalDeviceName() throws JposException {
        logger.debug("getPhysicalDeviceName()");
        String result = "";
        try {
            result = PHYSICAL_DEVICE_NAME;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getPhysicalDeviceName = " + result);
        return result;
    }

    @Override
    public int getState() throws JposException {
        logger.debug("getState()");
        int result = JPOS_S_CLOSED;
        try {
            result = state;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getState = " + result);
        return result;
    }

    private void setState(int value) {
        if (value != state) {
            state = value;
        }
    }

    /**
     * Creates a new Device on each call. An IOException from connect is ignored: the service still
     * counts as claimed but no poll thread runs, and later drawer calls try to connect again.
     */
    @Override
    public void claim(int timeout) throws JposException {
        logger.debug("claim(" + timeout + ")");
        try {
            device = new Device();
            try {
                device.connect(fptrPort);
                // Polling starts only after a successful connect, because the worker reads the
                // drawer straight away.
                startPoll();
            } catch (IOException ignore) {
            }
            claimed = true;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("claim = OK");
    }

    /**
     * Works from any state, because release copes with having no device and no poll thread.
     */
    @Override
    public void close() throws JposException {
        logger.debug("close()");
        try {
            // Releasing first stops the poll thread, so no new events are queued once the events
            // thread has been stopped.
            release();
            setFreezeEvents(true);
            opened = false;
            setState(JPOS_S_CLOSED);
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("close = \u041e\u041a");
    }

    /**
     * level is only logged; every level runs the same drawer read.
     */
    @Override
    public void checkHealth(int level) throws JposException {
        logger.debug("checkHealth(" + level + ")");
        try {
            // The text says the check failed until the drawer has answered.
            checkHealthText = "Internal HCheck: Failed";
            if (!device.isConnected()) device.connect(fptrPort);
            synchronized (device) {
                checkHealthText = "Internal HCheck: Successful, drawer " + (device.getOpened() ? "open" : "closed");
            }
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("checkHealth = OK");
    }

    /**
     * No commands are handled; every call logs and returns.
     */
    @Override
    public void directIO(int command, int[] data, Object object) throws JposException {
        logger.debug("directIO(" + command + ", " + data + ", " + object + ")");
        logger.debug("directIO = \u041e\u041a");
    }

    /**
     * Fails with JPOS_E_ILLEGAL unless the state is CLOSED. The callbacks are stored before events
     * are unfrozen, so the events thread never starts without them.
     */
    @Override
    public void open(String logicalDeviceName, EventCallbacks eventCallbacks) throws JposException {
        logger.debug("connect(" + logicalDeviceName + ", " + eventCallbacks + ")");
        try {
            if (state != JPOS_S_CLOSED) {
                throw new JposException(JPOS_E_ILLEGAL);
            }
            callbacks = eventCallbacks;
            if (jposEntry != null) {
                Enumeration props = jposEntry.getPropertyNames();
                while (props.hasMoreElements()) {
                    JposEntryReader reader = new JposEntryReader(jposEntry);
                    String propertyName = (String) props.nextElement();
                    // Only fptrPort is taken from the entry; every other property name is passed
                    // over.
                    if (propertyName.equals("fptrPort")) {
                        fptrPort = reader.readInteger(propertyName, 7777);
                    }
                }
            }
            // freezeEvents starts true, so this unfreeze is what starts the events thread.
            setState(JPOS_S_IDLE);
            setFreezeEvents(false);
            opened = true;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("connect = \u041e\u041a");
    }

    /**
     * Works without a claim: stopPoll does nothing when no poll is running, and a null device is
     * skipped.
     */
    @Override
    public void release() throws JposException {
        logger.debug("release()");
        try {
            setDeviceEnabled(false);
            // The poll thread is joined before the device is closed so that it never reads a
            // closed device; the join can take up to one 500 ms sleep.
            stopPoll();
            if (device != null) device.close();
            device = null;
            claimed = false;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("release = OK");
    }

    @Override
    public boolean getCapCompareFirmwareVersion() throws JposException {
        logger.debug("getCapCompareFirmwareVersion()");
        boolean result = false;
        try {
            checkOpened();
            result = false;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapCompareFirmwareVersion = " + result);
        return result;
    }

    @Override
    public boolean getCapUpdateFirmware() throws JposException {
        logger.debug("getCapUpdateFirmware()");
        boolean result = false;
        try {
            checkOpened();
            result = false;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapUpdateFirmware = " + result);
        return result;
    }

    /**
     * Firmware comparison is not offered: a disabled device gives JPOS_E_DISABLED, and otherwise
     * the call fails with JPOS_E_ILLEGAL.
     */
    @Override
    public void compareFirmwareVersion(String fileName, int[] result) throws JposException {
        logger.debug("compareFirmwareVersion(" + fileName + ")");
        try {
            checkEnabled();
            throw new JposException(JPOS_E_ILLEGAL);
        } catch (Exception ex) {
            handleException(ex);
            logger.debug("compareFirmwareVersion = \u041e\u041a");
        }
    }

    /**
     * Firmware update is not offered either, with the same two outcomes as compareFirmwareVersion.
     */
    @Override
    public void updateFirmware(String fileName) throws JposException {
        logger.debug("updateFirmware()");
        try {
            checkEnabled();
            throw new JposException(JPOS_E_ILLEGAL);
        } catch (Exception ex) {
            handleException(ex);
            logger.debug("updateFirmware = \u041e\u041a");
        }
    }

    @Override
    public boolean getCapStatisticsReporting() throws JposException {
        logger.debug("getCapStatisticsReporting()");
        boolean result = false;
        try {
            result = false;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapStatisticsReporting = " + result);
        return result;
    }

    @Override
    public boolean getCapUpdateStatistics() throws JposException {
        logger.debug("getCapUpdateStatistics()");
        boolean result = false;
        try {
            result = false;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapUpdateStatistics = " + result);
        return result;
    }

    /**
     * Statistics are not supported; resetStatistics, retrieveStatistics and updateStatistics all
     * fail with JPOS_E_ILLEGAL.
     */
    @Override
    public void resetStatistics(String statistics) throws JposException {
        logger.debug("resetStatistics()");
        try {
            throw new JposException(JPOS_E_ILLEGAL);
        } catch (Exception ex) {
            handleException(ex);
            logger.debug("resetStatistics = \u041e\u041a");
        }
    }

    @Override
    public void retrieveStatistics(String[] statistics) throws JposException {
        logger.debug("retrieveStatistics()");
        try {
            throw new JposException(JPOS_E_ILLEGAL);
        } catch (Exception ex) {
            handleException(ex);
            logger.debug("retrieveStatistics = \u041e\u041a");
        }
    }

    @Override
    public void updateStatistics(String statistics) throws JposException {
        logger.debug("updateStatistics()");
        try {
            throw new JposException(JPOS_E_ILLEGAL);
        } catch (Exception ex) {
            handleException(ex);
            logger.debug("updateStatistics = \u041e\u041a");
        }
    }

    @Override
    public boolean getCapStatusMultiDrawerDetect() throws JposException {
        logger.debug("getCapStatusMultiDrawerDetect()");
        boolean result = false;
        try {
            result = false;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapStatusMultiDrawerDetect = " + result);
        return result;
    }

    @Override
    public void deleteInstance() throws JposException {
    }

    /**
     * Called only from claim after a successful connect. The worker keeps its own reference to
     * device, so release setting the field to null does not reach it.
     */
    private void startPoll() throws Exception {
        deviceThreadEnabled = true;
        deviceThread = new Thread(new DeviceWorker(device));
        deviceThread.start();
    }

    /**
     * Waits until the worker sees the cleared flag and finishes its current cycle.
     */
    private void stopPoll() throws Exception {
        if (deviceThreadEnabled) {
            deviceThreadEnabled = false;
            deviceThread.join();
            deviceThread = null;
        }
    }

    /**
     * Polls the drawer state twice a second while deviceThreadEnabled is set.
     */
    private class DeviceWorker implements Runnable {
        private Device device;

        DeviceWorker(Device device) {
            this.device = device;
        }

        @Override
        public void run() {
            while (deviceThreadEnabled) {
                boolean opened;
                synchronized (device) {
                    opened = device.getOpened();
                }
                // Queued outside the device lock: a listener running on the events thread holds the
                // queue lock and may ask the drawer.
                updateCashDrawerStatus(opened ? CASH_SUE_DRAWEROPEN : CASH_SUE_DRAWERCLOSED);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // An interrupt is printed and the loop carries on; only the flag stops it.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs processEvents on the events thread for the enclosing service.
     */
    private class EventsWorker implements Runnable {
        private final CashDrawerService mDevice;

        EventsWorker(CashDrawerService device) {
            mDevice = device;
        }

        @Override
        public void run() {
            mDevice.processEvents();
        }
    }

    /**
     * Delivers events in arrival order, each one under the events lock, until setFreezeEvents
     * replaces or clears eventsThread. Because the thread check runs before every event, a freeze
     * stops delivery between events and leaves the rest of the queue in place.
     */
    private void processEvents() {
        try {
            Thread current = Thread.currentThread();
            while (eventsThread == current) {
                synchronized (events) {
                    while (!events.isEmpty() && eventsThread == current) {
                        events.remove(0).run();
                    }
                    // The lock is released while waiting; addEvent and setFreezeEvents wake the
                    // worker. A freeze that came before the lock was taken is seen here instead.
                    if (eventsThread == current)
                        events.wait();
                }
            }
        } catch (InterruptedException ex) {
            // Interruption ends the worker, and the thread's interrupt flag is set again.
            logger.error("InterruptedException " + ex.getMessage());
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Every status event, drawer or power, goes through the queue, so it reaches callbacks on the
     * events thread and not on the poll thread.
     */
    private void statusUpdateEvent(int value) {
        addEvent(new StatusUpdateEventRunnable(callbacks,
                new StatusUpdateEvent(this, value)));
    }

    /**
     * notifyAll wakes the events thread if it is waiting on an empty queue; while events are
     * frozen the event simply stays queued.
     */
    private void addEvent(Runnable event) {
        synchronized (events) {
            events.add(event);
            events.notifyAll();
        }
    }

    /**
     * Queues an event only on a change: a move from closed to open sends CASH_SUE_DRAWEROPEN once,
     * however many later polls also read open.
     */
    private void updateCashDrawerStatus(int value) {
        if (cashDrawerStatus != value) {
            cashDrawerStatus = value;
            statusUpdateEvent(value);
        }
    }
}
