/*
 * Serializable record of one lock: the id, its owner, a creation time and an optional description
 * and uri set afterwards. Because identity ignores time and text, a newly built instance can stand
 * for a lock already issued.
 */
package ch.dunes.locking;

import java.io.Serializable;
import java.util.Objects;

public class LockingInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;
	private final String owner;
	/**
	 * Epoch milliseconds taken when this object is built.
	 */
	private final long lockTime = System.currentTimeMillis();
	private String description;
	private String uri;

	public LockingInfo(String id, String owner) {
		this.id = id;
		this.owner = owner;
	}

	public String getId() {
		return id;
	}

	public String getOwner() {
		return owner;
	}

	public long getLockTime() {
		return lockTime;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	// A lock equals another holding the same id for the same owner
	@Override
	public boolean equals(Object obj) {
		// A null argument fails instanceof, so this returns false rather than throwing.
		if (!(obj instanceof LockingInfo)) {
			return false;
		}
		LockingInfo other = (LockingInfo) obj;
		return Objects.equals(id, other.id) && Objects.equals(owner, other.owner);
	}

	/**
	 * Hashes the same two fields equals compares, so equal locks meet in hash sets and maps.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(id, owner);
	}
}
