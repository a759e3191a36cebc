/*
 * Management interface for the lock table, adding bulk and forced unlock and a dump to the base
 * locking contract.
 */
package com.vmware.o11n.locking;

import ch.dunes.locking.ILockingService;

import org.jboss.system.ServiceMBean;

public interface LockingServiceMBean extends ServiceMBean, ILockingService {

	public static final String JNDI_NAME = "java:/vmware/LockingService";
    
    void unlockAll(String owner) ;

	boolean  forceUnlock(String id);

	String dumpLocksAsXml();
}
