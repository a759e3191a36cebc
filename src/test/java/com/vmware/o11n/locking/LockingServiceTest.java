/*
 * Exercises LockingService outside any container: locking, unlocking, queries, admin release and
 * the XML dump. JUnit builds a new instance per test method, so each test starts with an empty
 * service.
 */
package com.vmware.o11n.locking;

import static org.junit.Assert.*;

import ch.dunes.locking.LockingException;
import ch.dunes.locking.LockingInfo;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class LockingServiceTest {

	private final LockingService service = new LockingService();

	@Test
	public void lockTakesAnIdOnce() throws Exception {
		LockingInfo lock = service.tryLock("wf-1", "alice", "editing", "/wf/1");
		assertEquals("/wf/1", lock.getUri());
		service.tryLock("wf-2", "alice", null, null);

		LockingException ex = assertThrows(LockingException.class,
				() -> service.tryLock("wf-1", "bob", null, null));
		// With a description set, the refusal quotes it; without one, as for wf-2, it names the
		// holding owner instead.
		assertEquals("Resource already locked, editing", ex.getMessage());
		ex = assertThrows(LockingException.class, () -> service.tryLock("wf-2", "bob", null, null));
		assertEquals("Resource already locked, Resource locked by : alice", ex.getMessage());
	}

	@Test
	public void unlockReleasesOnlyAnEqualLock() throws Exception {
		LockingInfo lock = service.tryLock("wf-1", "alice", null, null);
		LockingException ex = assertThrows(LockingException.class,
				() -> service.unlock(new LockingInfo("wf-1", "bob")));
		assertEquals("Not owner", ex.getMessage());
		assertTrue(service.hasLock("wf-1"));

		// A new LockingInfo with the same id and owner releases the lock, since equality ignores
		// lock time.
		service.unlock(new LockingInfo("wf-1", "alice"));
		assertFalse(service.hasLock("wf-1"));
		// Unlocking an id that is no longer held raises nothing.
		service.unlock(lock);
	}

	@Test
	public void askAboutAResource() throws Exception {
		assertFalse(service.hasLock("wf-1"));
		assertNull(service.getLockDescription("wf-1"));
		service.tryLock("wf-1", "alice", "editing", null);
		assertTrue(service.hasLock("wf-1"));
		assertEquals("editing", service.getLockDescription("wf-1"));
	}

	@Test
	public void listAllLocks() throws Exception {
		LockingInfo first = service.tryLock("wf-1", "alice", null, null);
		LockingInfo second = service.tryLock("wf-2", "bob", null, null);
		// Compared as sets, so the order getAllLockingInfo returns does not matter.
		assertEquals(new HashSet<>(Arrays.asList(first, second)),
				new HashSet<>(Arrays.asList(service.getAllLockingInfo())));
	}

	@Test
	public void adminUnlocks() throws Exception {
		service.tryLock("wf-1", "alice", null, null);
		service.tryLock("wf-2", "bob", null, null);
		service.tryLock("wf-3", "alice", null, null);
		// forceUnlock takes only the id and reports whether it removed a lock: true the first
		// time, false once none is held.
		assertTrue(service.forceUnlock("wf-1"));
		assertFalse(service.forceUnlock("wf-1"));

		// Releases every lock alice holds and leaves bob's in place.
		service.unlockAll("alice");
		assertFalse(service.hasLock("wf-3"));
		assertTrue(service.hasLock("wf-2"));
		// A null owner throws NullPointerException rather than matching nothing.
		assertThrows(NullPointerException.class, () -> service.unlockAll(null));
	}

	@Test
	public void dumpSortsByOwnerThenTimeAndEscapes() throws Exception {
		service.tryLock("wf-1", "bob", "<b>&\"", null);
		service.tryLock("wf-0", "alice", "older", null);
		// The pause gives alice's two locks different lock times, which the dump orders within one
		// owner.
		Thread.sleep(5);
		service.tryLock("wf-2", "alice", "newer", null);

		String dump = service.dumpLocksAsXml();
		assertTrue(dump.indexOf("older") < dump.indexOf("newer"));
		assertTrue(dump.indexOf("newer") < dump.indexOf("bob"));
		// The description's angle brackets, ampersand and quote come out as XML entities.
		assertTrue(dump.contains("&lt;b&gt;&amp;&quot;"));
	}
}
