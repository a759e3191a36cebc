/*
 * Deploys the LockingService MBean into the platform MBeanServer and drives its lifecycle. It
 * checks that start binds the running instance under its JNDI name, that stop removes both that
 * binding and the NonSerializableFactory entry, and that start still completes, logging one
 * message, when no naming is configured.
 */
package com.vmware.o11n.locking;

import static org.junit.Assert.*;

import java.lang.management.ManagementFactory;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import jboss.JBossStandIn;

import org.jboss.logging.JDK14LoggerPlugin;
import org.jboss.logging.Logger;
import org.jboss.system.ServiceMBean;
import org.jboss.util.naming.NonSerializableFactory;
import org.junit.After;
import org.junit.Test;

public class LockingServiceLifecycleTest {

	/**
	 * Each test registers under the same fixed name, so unregistering here keeps the next deploy
	 * from failing with InstanceAlreadyExistsException.
	 */
	@After
	public void unregister() throws Exception {
		ManagementFactory.getPlatformMBeanServer().unregisterMBean(
				new ObjectName(JBossStandIn.SERVICE_NAME));
	}

	@Test
	public void startBindsTheRunningInstance() throws Exception {
		JBossStandIn.startNaming();
		LockingService service = JBossStandIn.deploy();
		assertSame(service, new InitialContext().lookup(LockingServiceMBean.JNDI_NAME));
		assertEquals(ServiceMBean.STARTED, service.getState());
	}

	@Test
	public void stopUnbindsTheNameAndTheFactoryEntry() throws Exception {
		JBossStandIn.startNaming();
		JBossStandIn.deploy();
		JBossStandIn.stop();
		assertThrows(NameNotFoundException.class,
				() -> new InitialContext().lookup(LockingServiceMBean.JNDI_NAME));
		assertNull(NonSerializableFactory.lookup(LockingServiceMBean.JNDI_NAME));
	}

	@Test
	public void startWithNoNamingStillStarts() throws Exception {
		// System properties outlive a test, so this clears the naming factory an earlier
		// startNaming may have set.
		System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
		// Routes JBoss logging to java.util.logging so the handler below receives the service's
		// messages.
		Logger.setPluginClassName(JDK14LoggerPlugin.class.getName());
		StringBuilder logged = new StringBuilder();
		java.util.logging.Logger.getLogger(LockingService.class.getName()).addHandler(new Handler() {
			public void publish(LogRecord record) { logged.append(record.getMessage()); }
			public void flush() {}
			public void close() {}
		});
		LockingService service = JBossStandIn.deploy();
		assertEquals(ServiceMBean.STARTED, service.getState());
		assertEquals("Unable to initialize the LockingService MBean", logged.toString());
	}
}
