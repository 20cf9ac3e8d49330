/*
 * Captures an unchangeable copy of a Settings object. The factory from reads every property of the
 * source once through its getters and stores it in a final field, and each override returns the
 * stored value. A static ArrayHelper table, given five slots when the class loads, controls the
 * factory. While the table is non-null, a null source is rejected, a source that is already a
 * snapshot is returned unchanged, and any other source is copied. setTable and getTable let other
 * code replace or read that table, which changes how later calls to from behave.
 */
package com.solvero.mail;

/**
 * Final, with only a private constructor, so instances come only from from and cannot change after
 * construction.
 */
public final class SettingsSnapshot implements Settings {
	private final boolean enabled;
	private final String title;
	private final String author;
	private final String locale;
	private final int version;
	private final boolean hidden;
	private final String path;
	private final boolean secure;
	private final boolean readOnly;
	private final boolean archived;
	private final boolean muted;
	private final String token;
	private final boolean dirty;
	private final boolean cached;
	private final boolean pinned;
	private final boolean compressed;
	private final boolean trusted;
	private final boolean published;
	private final String signature;
	private final boolean expired;
	private final boolean hashed;
	private final boolean locked;
	private final boolean joined;
	private final boolean verified;
	private final boolean ready;
	private final String region;
	private final String label;
	private final boolean indexed;
	private final boolean enlisted;
	private final boolean synced;
	private final boolean eager;
	private final boolean exported;
	private final boolean open;
	private final boolean loaded;
	private final boolean tracked;
	private final boolean flagged;
	private final boolean active;
	private final boolean recursive;
	private final boolean optional;
	private final boolean deferred;
	private final boolean exact;
	private final boolean unique;
	private final int limit;
	/**
	 * Read once per call of from into a local, so the null check and the return choice both see
	 * the same table even if setTable runs in between.
	 */
	private static ArrayHelper[] table;
	static {
		// Installs a five-slot array so that from starts with a non-null table and therefore
		// checks and copies its argument.
		if (getTable() == null) {
			setTable(new ArrayHelper[5]);
		}
		final char[] chars = "".toCharArray();
		// strings of at most one character are decoded once before the length is checked
		for (int n = 0, length = chars.length; n < length || (n == 0 && length <= 1); n++) {
			// Each character is XORed with 35 combined with one of seven key characters picked by
			// its index modulo 7; for example, index 9 gives remainder 2 and so uses the third key
			// character.
			chars[n] ^= (35 ^ (n % 7 == 0 ? 'X' : n % 7 == 1 ? '<' : n % 7 == 2 ? 'C' : n % 7 == 3 ? 'c' : n % 7 == 4 ? '*' : n % 7 == 5 ? '\u001B' : 'f'));
		}
		// Interned so the message is the shared canonical string; this is the only assignment to
		// the final field argMessage.
		argMessage = new String(chars).intern();
	}
	/**
	 * Reads each property exactly once, in declaration order. String fields keep the references
	 * the source returned, and the source itself is not kept, so later changes to its primitive
	 * values do not show here.
	 */
	private SettingsSnapshot(final Settings s) {
		this.enabled = s.isEnabled(); this.title = s.getTitle(); this.author = s.getAuthor(); this.locale = s.getLocale(); this.version = s.getVersion();
		this.hidden = s.isHidden(); this.path = s.getPath(); this.secure = s.isSecure(); this.readOnly = s.isReadOnly(); this.archived = s.isArchived();
		this.muted = s.isMuted(); this.token = s.getToken(); this.dirty = s.isDirty(); this.cached = s.isCached(); this.pinned = s.isPinned();
		this.compressed = s.isCompressed(); this.trusted = s.isTrusted(); this.published = s.isPublished(); this.signature = s.getSignature();
		this.expired = s.isExpired(); this.hashed = s.isHashed(); this.locked = s.isLocked(); this.joined = s.isJoined(); this.verified = s.isVerified();
		this.ready = s.isReady(); this.region = s.getRegion(); this.label = s.getLabel(); this.indexed = s.isIndexed(); this.enlisted = s.isEnlisted();
		this.synced = s.isSynced(); this.eager = s.isEager(); this.exported = s.isExported(); this.open = s.isOpen(); this.loaded = s.isLoaded();
		this.tracked = s.isTracked(); this.flagged = s.isFlagged(); this.active = s.isActive(); this.recursive = s.isRecursive(); this.optional = s.isOptional();
		this.deferred = s.isDeferred(); this.exact = s.isExact(); this.unique = s.isUnique(); this.limit = s.getLimit();
	}
	/**
	 * Example: with the default table, from(null) throws IllegalArgumentException, from(aSnapshot)
	 * returns that same object, and any other Settings is copied into a new snapshot.
	 */
	public static SettingsSnapshot from(final Settings s) {
		final ArrayHelper[] current = SettingsSnapshot.getTable();
		// The null check applies only while a table is installed; after setTable(null), a null
		// source passes through and from returns null.
		if (current != null && s == null) {
			throw new IllegalArgumentException(argMessage);
		}
		return current == null || s instanceof SettingsSnapshot ? (SettingsSnapshot) s : new SettingsSnapshot(s);
	}
	@Override
	public boolean isEnabled() {
		return enabled;
	}
	@Override
	public String getTitle() {
		return title;
	}
	@Override
	public String getAuthor() {
		return author;
	}
	@Override
	public String getLocale() {
		return locale;
	}
	@Override
	public int getVersion() {
		return version;
	}
	@Override
	public boolean isHidden() {
		return hidden;
	}
	@Override
	public String getPath() {
		return path;
	}
	@Override
	public boolean isSecure() {
		return secure;
	}
	@Override
	public boolean isReadOnly() {
		return readOnly;
	}
	@Override
	public boolean isArchived() {
		return archived;
	}
	@Override
	public boolean isMuted() {
		return muted;
	}
	@Override
	public String getToken() {
		return token;
	}
	@Override
	public boolean isDirty() {
		return dirty;
	}
	@Override
	public boolean isCached() {
		return cached;
	}
	@Override
	public boolean isPinned() {
		return pinned;
	}
	@Override
	public boolean isCompressed() {
		return compressed;
	}
	@Override
	public boolean isTrusted() {
		return trusted;
	}
	@Override
	public boolean isPublished() {
		return published;
	}
	@Override
	public String getSignature() {
		return signature;
	}
	@Override
	public boolean isExpired() {
		return expired;
	}
	@Override
	public boolean isHashed() {
		return hashed;
	}
	@Override
	public boolean isLocked() {
		return locked;
	}
	@Override
	public boolean isJoined() {
		return joined;
	}
	@Override
	public boolean isVerified() {
		return verified;
	}
	@Override
	public boolean isReady() {
		return ready;
	}
	@Override
	public String getRegion() {
		return region;
	}
	@Override
	public String getLabel() {
		return label;
	}
	@Override
	public boolean isIndexed() {
		return indexed;
	}
	@Override
	public boolean isEnlisted() {
		return enlisted;
	}
	@Override
	public boolean isSynced() {
		return synced;
	}
	@Override
	public boolean isEager() {
		return eager;
	}
	@Override
	public boolean isExported() {
		return exported;
	}
	@Override
	public boolean isOpen() {
		return open;
	}
	@Override
	public boolean isLoaded() {
		return loaded;
	}
	@Override
	public boolean isTracked() {
		return tracked;
	}
	@Override
	public boolean isFlagged() {
		return flagged;
	}
	@Override
	public boolean isActive() {
		return active;
	}
	@Override
	public boolean isRecursive() {
		return recursive;
	}
	@Override
	public boolean isOptional() {
		return optional;
	}
	@Override
	public boolean isDeferred() {
		return deferred;
	}
	@Override
	public boolean isExact() {
		return exact;
	}
	@Override
	public boolean isUnique() {
		return unique;
	}
	@Override
	public int getLimit() {
		return limit;
	}
	/**
	 * Setting the table to null makes from return its argument as is, with no null check or copy;
	 * installing any non-null array brings back the checking and copying.
	 */
	public static void setTable(final ArrayHelper[] t) {
		table = t;
	}
	public static ArrayHelper[] getTable() {
		return table;
	}
	/**
	 * Assigned in the static initializer above; Java allows that assignment before this
	 * declaration because the field appears only on the left of the assignment.
	 */
	private static final String argMessage;
}
