/*
 * Stand-in for the JBoss AS 4.2 server, which no registry serves. It does only the host's part for
 * LockingService: it starts the real JNP naming server in this VM, registers the service in the
 * platform MBeanServer and drives its lifecycle there as JBoss's ServiceController does, until the
 * process is ended.
 */
package jboss;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.Context;

import org.jnp.interfaces.NamingContext;
import org.jnp.server.NamingServer;

import com.vmware.o11n.locking.LockingService;

public class JBossStandIn {

	public static final String SERVICE_NAME = "vmware:service=LockingService";

	private static final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

	public static void startNaming() throws Exception {
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
		System.setProperty(Context.URL_PKG_PREFIXES, "org.jboss.naming:org.jnp.interfaces");
		NamingContext.setLocal(new NamingServer());
	}

	/**
	 * Starts right after create, with no dependency wait as JBoss's ServiceController applies.
	 */
	public static LockingService deploy() throws Exception {
		LockingService service = new LockingService();
		server.registerMBean(service, new ObjectName(SERVICE_NAME));
		lifecycle("create");
		lifecycle("start");
		return service;
	}

	/**
	 * Runs stop and destroy but leaves the MBean registered, whereas a JBoss undeploy also removes
	 * it from the MBeanServer.
	 */
	public static void stop() throws Exception {
		lifecycle("stop");
		lifecycle("destroy");
	}

	private static void lifecycle(String step) throws Exception {
		server.invoke(new ObjectName(SERVICE_NAME), "jbossInternalLifecycle",
				new Object[] { step }, new String[] { String.class.getName() });
	}

	public static void main(String[] args) throws Exception {
		startNaming();
		LockingService service = deploy();
		System.out.println(SERVICE_NAME + " " + service.getStateString() + "; Ctrl-C stops it");
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				stop();
				System.out.println(SERVICE_NAME + " " + service.getStateString());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}));
		Thread.currentThread().join();
	}
}
