/*
 * Keeps an in-memory table of resource locks keyed by resource id, and binds the service object
 * under a JNDI name while it runs. tryLock adds an entry only when the id is free. unlock,
 * forceUnlock and unlockAll remove entries by matching lock, by id alone, or by owner. Compound
 * read-then-write steps hold the table's monitor so they cannot interleave.
 */
package com.vmware.o11n.locking;

import ch.dunes.locking.LockingException;
import ch.dunes.locking.LockingInfo;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NamingException;

import org.jboss.system.ServiceMBeanSupport;
import org.jboss.util.naming.NonSerializableFactory;

public class LockingService extends ServiceMBeanSupport
		implements LockingServiceMBean {

	/**
	 * Holds at most one lock per id; Hashtable's own methods lock this same object, which the
	 * synchronized blocks below rely on.
	 */
	private Hashtable<String /*resource id*/, LockingInfo> lockTable = new Hashtable<String, LockingInfo>();

	/**
	 * A binding failure is logged, not thrown, so the service still starts but without its JNDI
	 * entry.
	 */
	@Override
	protected void startService() throws Exception {

		try {

			bind();
			log.debug("LockingService started");

		} catch (Exception ex) {
			log.error("Unable to initialize the LockingService MBean", ex);
		}

	}

	@Override
	protected void stopService() throws Exception {
		unbind();
		log.debug("LockingService stopped");	
	}

	/**
	 * Binds this live instance through NonSerializableFactory, replacing any earlier binding under
	 * the parsed name.
	 */
	private void bind()	throws NamingException{

		InitialContext rootCtx = new InitialContext();
		Name fullName = rootCtx.getNameParser("").parse(
				LockingServiceMBean.JNDI_NAME);

		NonSerializableFactory.rebind(fullName, this, true);
		
	}

	/**
	 * Naming errors are only logged so shutdown continues.
	 */
	private void unbind() {

		try {
			
			InitialContext rootCtx = new InitialContext();
			rootCtx.unbind(LockingServiceMBean.JNDI_NAME);
			NonSerializableFactory.unbind(LockingServiceMBean.JNDI_NAME);
			
		} catch (NamingException ex) {
			log.error("Failed to unbind", ex);
		}

	}

	/**
	 * Ignores the owner; returns true only when a lock was present.
	 */
	public boolean forceUnlock(String id) {
		return lockTable.remove(id)!=null;
	}

	 public void unlockAll(String owner) {
		 if (owner == null) {
			 throw new NullPointerException("owner cannot be null");
		 }
		 
		 // Removal goes through the iterator so the scan does not fail on its own modification.
		 synchronized(lockTable)
		 {
			 Iterator<String> keys = lockTable.keySet().iterator();
			 while (keys.hasNext())
			 {
				 String key = keys.next();
				 LockingInfo info = lockTable.get(key);
				 if (info.getOwner().equals(owner)) {
					 keys.remove();
				 }
			 }
		 }
	 }

	/**
	 * Returns null for an unlocked id.
	 */
	public String getLockDescription(String id) {

		LockingInfo lock = lockTable.get(id);

		if (lock != null) {

			String desc = lock.getDescription();

			if (desc == null) {
				desc = "Resource locked by : " + lock.getOwner();
			}

			return desc;
		}

		return null;
	}

	public boolean hasLock(String id) {
		return lockTable.get(id) != null;

	}

	public LockingInfo tryLock(String id, String owner, String description,
			String uri) throws LockingException {

		LockingInfo info = null;

		// Check and insert under one monitor so two callers cannot both see the id free.
		synchronized (lockTable) {
			if (hasLock(id)) {
				throw new LockingException("Resource already locked, " + getLockDescription(id));
			}

			info = new LockingInfo(id, owner);
			info.setDescription(description);
			if (uri != null) {
				info.setUri(uri);
			}

			lockTable.put(id, info);
		}

		return info;
	}

	public void unlock(LockingInfo lock) throws LockingException {

		synchronized (lockTable) {
			String id = lock.getId();
			LockingInfo info = lockTable.get(id);
			if (info == null) {
				log.warn("Try to unlock a non locked resource");
				return;
			}

			// A different stored lock raises Not owner and stays in place.
			if (!info.equals(lock)) {
				throw new LockingException("Not owner");
			} else {
				lockTable.remove(id);
			}
		}

	}
	
	
	public LockingInfo[] getAllLockingInfo() {

		// Copies the values so later locking does not change the returned array.
		Vector<LockingInfo> infos = new Vector<LockingInfo>(lockTable.values());
		
		LockingInfo[] result = new LockingInfo[infos.size()];
		infos.toArray(result);
	
		return result;	
	}
	
	/**
	 * Builds an HTML table, one row per lock, with escaped text fields. Owners b at time 5, a at 9
	 * and a at 2 come out as a at 2, a at 9, b at 5.
	 */
	public String dumpLocksAsXml() { 
		
		StringBuilder builder = new StringBuilder();
		
		builder.append("<table>");
		
		builder.append("<TR>");
		
		builder.append("<TD><b>URI</b></TD>");
		
		builder.append("<TD><b>Owner (sorted)</b></TD>");
		builder.append("<TD><b>When</b></TD>");
		builder.append("<TD><b>Description</b></TD>");				
		builder.append("</TR>");
		
		Vector<LockingInfo> infos = new Vector<LockingInfo>(lockTable.values());
		
		// Sort the elements by owner, then by lock time
		Collections.sort(infos, new Comparator<LockingInfo>() {
			public int compare(LockingInfo o1, LockingInfo o2) {		
				int i = o1.getOwner().compareTo(o2.getOwner());
				if (i == 0) {
					i = Long.compare(o1.getLockTime(), o2.getLockTime());
				}
				return i;
			}	
		});
		
		Iterator<LockingInfo> i = infos.iterator();
		while (i.hasNext()) {
			LockingInfo info = i.next();
			builder.append("<TR>");
			builder.append("<TD>"+escape(info.getUri())+"</TD>");
			builder.append("<TD>"+escape(info.getOwner())+"</TD>");
			builder.append("<TD>"+new Date(info.getLockTime())+"</TD>");
			builder.append("<TD>"+escape(info.getDescription())+"</TD>");		
			builder.append("</TR>");
		}
		
		builder.append("</table>");
		return builder.toString();	
	}

	// Escapes markup characters so lock data cannot inject tags into the dump
	private static String escape(Object value) {
		// String.valueOf renders null as the text null; ampersand is replaced first so the added
		// entities are not escaped twice.
		String text = String.valueOf(value);
		return text.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	
}
