package com.ibm.servicestation.taddm.sensors.communications;

import java.util.TimerTask;

/**
 * TimerTask used to enforce command timeout.  Simply an interrupt;
 *
 */
public class InterruptTimerTask extends TimerTask {
	static final String COPYRIGHT = "Acme Confidential\n" + 
			"Technical Support Appliance Version 2 Release 11 Modification 0\n" + 
			"(C) Copyright Acme Inc. 2011, 2022";

	private Thread waitingThread_;

    /**
     * Constructor.  Interrupt the specified thread to enforce timeout.
     *
     * @param t thread to interrupt (must not be null)
     */
	public InterruptTimerTask(Thread t) {
        this.waitingThread_ = t;
    }

    @Override
    public void run() {
        // This only sets the interrupt flag. The timeout works only if the thread is sleeping,
        // waiting or in I/O that reacts to interrupts.
        waitingThread_.interrupt();
    }
}
