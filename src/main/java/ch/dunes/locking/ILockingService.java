/*
 * Contract for taking a lock on an id for an owner, releasing it, and querying held locks.
 */
package ch.dunes.locking;

public interface ILockingService {

	LockingInfo tryLock(String id, String owner, String description, String uri)
			throws LockingException;

	void unlock(LockingInfo lock) throws LockingException;

	boolean hasLock(String id);

	String getLockDescription(String id);

	LockingInfo[] getAllLockingInfo();
}
