/*
 * Checked, message-only exception that the locking contract's tryLock and unlock declare.
 */
package ch.dunes.locking;

public class LockingException extends Exception {

	private static final long serialVersionUID = 1L;

	public LockingException(String message) {
		super(message);
	}
}
