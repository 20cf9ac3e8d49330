/*
 * Base class for a task that resolves a session file, runs the transfer that file's context
 * supplies, and relays the transfer's events to registered log sinks. The run method has a fixed
 * order: report the total size, resolve the session, call the subclass's prepare, execute the
 * transfer with this object as its sink, optionally refresh global or config state, then tell
 * every sink whether the run finished and drop them all. The stop method, usually called from
 * another thread, clears the running flag, cancels the worker and aborts any transfer in progress.
 * A log context can be attached once; it is pushed into the file and session as their root.
 */
package com.solvero.mail;

import com.solvero.util.LabeledFile;
import com.solvero.util.Tickable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays three roles: a startable and stoppable task, the log sink a transfer reports into, and a
 * file visitor whose start and file callbacks are passed on to observers and sinks.
 */
public abstract class AbstractFileTask implements Tickable, LogSink, FileVisitor {

	/**
	 * Replaced by its resolved form at the start of run, so after a run it no longer refers to the
	 * object that was passed in.
	 */
	protected HashedFile							session;
	protected File									file;
	/**
	 * Discarded and recreated whenever setFile is called, and swapped whole by setItems without
	 * copying.
	 */
	protected ArrayList<LabeledFile>				items;

	protected Filter								filter;

	/**
	 * Emptied at the end of every completed run, so a sink has to be added again before the next
	 * run.
	 */
	private ArrayList<LogSink>						listeners;
	/**
	 * Observers receive only onStart, never the log events that go to the sinks.
	 */
	private ArrayList<FileVisitor>					observers;
	protected LogContext							config;
	protected Checks								status;

	/**
	 * Volatile so that a stop from another thread is seen by isRunning checks on the running
	 * thread.
	 */
	protected volatile boolean						running;
	protected volatile SyncRunner					worker;
	/**
	 * Set only while transfer.execute is running, so that stop has something to abort.
	 */
	private volatile Transfer						activeTransfer;
	/**
	 * Read once at the start of run from the config's settings, or from the global preferences
	 * when there is no config.
	 */
	protected boolean								networkOn;

	/**
	 * Offset added to every progress value passed on to sinks; it is reset to zero in run and set
	 * again by onFinished.
	 */
	private long elapsed;
	/**
	 * The revision field counts onRevision calls, and notifyCount counts onStart calls and is
	 * reported as progress.
	 */
	private int revision, notifyCount;

	/**
	 * Chains to the no-argument constructor, so the config is null here and no root is pushed into
	 * the session.
	 */
	public AbstractFileTask(File file, HashedFile session) {
		this();
		this.file = file;
		this.session = session;
		this.elapsed = 0L;
		this.status = new Checks();
	}

	/**
	 * The session must not be null, because its root is set to the given config straight after the
	 * chained constructor returns.
	 */
	public AbstractFileTask(File file, HashedFile session, LogContext config) {
		this(config);
		this.file = file;
		this.session = session;
		session.setRoot(config);
		this.elapsed = 0L;
		this.status = new Checks();
	}

	public AbstractFileTask() {
		this(null);
	}

	/**
	 * Creates the lists before anything else, so that addListener and addObserver work on a new
	 * instance before setFile is ever called.
	 */
	public AbstractFileTask(LogContext config) {
		initLists();
		this.config = config;
		this.status = new Checks();
		this.running = false;
		filter = null;
		revision = notifyCount = 0;
		file = null;
		session = null;
	}

	public void initLists() {
		items = new ArrayList<LabeledFile>();
		listeners = new ArrayList<LogSink>();
		observers = new ArrayList<FileVisitor>();
	}

	/**
	 * Pushes the config root into the new file only when it is a HashedFile and a config exists,
	 * and clears the item list.
	 */
	public void setFile(File dir) {
		this.file = dir;
		if (config != null && dir instanceof HashedFile) {
			((HashedFile) dir).setRoot(config);
		}
		items = new ArrayList<LabeledFile>();
	}

	/**
	 * The argument must be non-null when a config is set, since its root is set right away.
	 */
	public void setSession(HashedFile f) {
		this.session = f;
		if (config != null) {
			f.setRoot(config);
		}
	}

	public final LogContext getConfig() {
		return config;
	}

	/**
	 * The config can be attached only once: a null argument throws, a different instance throws,
	 * and the same instance is accepted again and re-applied to the file and session roots.
	 */
	public final void setConfig(LogContext config) {
		if (config == null) {
			throw new IllegalArgumentException(decode(25497, -14808));
		}
		if (this.config == null) {
			this.config = config;
		} else if (this.config != config) {
			throw new IllegalArgumentException(decode(25500, 18337));
		}
		if (file instanceof HashedFile) {
			((HashedFile) file).setRoot(config);
		}
		if (session != null) {
			session.setRoot(config);
		}
	}

	/**
	 * Falls back to the global preferences when the task has no config; run repeats the same
	 * choice inline for its two flags.
	 */
	protected final Settings getSettings() {
		return config == null ? Emailchemy.getPrefs() : config.getSettings();
	}

	public void setFilter(Filter filter) {
		this.filter = filter;
	}

	public Filter getFilter() {
		return filter;
	}

	public Checks getStatus() {
		return status;
	}

	@Override
	public void run() {

		this.running = true;
		networkOn = config == null ? Emailchemy.getPrefs().isNetworkEnabled() : config.getSettings().isNetworkEnabled();
		this.elapsed = 0L;
		// The size is computed before the session is resolved, and sinks get it twice: here and
		// again just before the transfer executes.
		long totalSize = getTotalSize();
		for (LogSink ls : listeners) {
			ls.onSize(totalSize);
		}

		// Relies on session being non-null; the resolved result replaces the field for the rest of
		// the run.
		session = config == null ? session.resolve() : session.resolveWith(config);

		// The subclass hook runs after resolution, so it sees the resolved session, and before the
		// transfer is looked up.
		prepare();

		Transfer transfer = config == null ? session.getContext().getTransfer() : session.getContext().getTransferWith(config);

		// The transfer is skipped if stop came during prepare, if the thread was interrupted, or
		// if the context offers no transfer.
		if (isRunning() && transfer != null) {
			this.activeTransfer = transfer;

			// Before executing, sinks get the transfer's message, the resolved session as the
			// changed file, and progress 0, which is 0 + 0 because elapsed was just reset.
			onMessage(transfer.getMessage());
			onFileChanged(session);
			this.elapsed = 0L;
			onProgress(0);
			for (LogSink ls : listeners) {
				ls.onSize(totalSize);
			}
			try {
				// Passing this as the sink routes every transfer event through the forwarding
				// methods below, where elapsed is added and revisions are counted.
				transfer.execute(session, this);
			} finally {
				// Cleared even when execute throws, so a later stop does not abort a transfer that
				// has already ended; a thrown exception still leaves run here, so the steps below
				// are not reached.
				this.activeTransfer = null;
			}
		}

		boolean clean = config == null ? Emailchemy.getPrefs().isCleanupEnabled() : config.getSettings().isCleanupEnabled();

		if (clean) {
			if (config == null) {
				Emailchemy.refreshState();
			} else {
				config.refresh();
			}
		}

		// Must come before running is cleared: on a normal finish the sinks get onFinished(true),
		// while after stop the flag is already false and they get false.
		clearListeners();
		this.running = false;
	}

	@Override
	public void stop() {
		// The flag is cleared first so that loops checking isRunning end, then the worker is
		// cancelled, then the transfer is aborted.
		this.running = false;
		if (worker != null) {
			worker.cancel();
		}
		// Copied to a local because run's finally block can set the field to null between the
		// check and the abort call.
		Transfer transfer = activeTransfer;
		if (transfer != null) {
			transfer.abort();
		}
	}

	// true while the task has not been stopped and the thread is not interrupted
	protected boolean isRunning() {
		return running && !Thread.currentThread().isInterrupted();
	}

	/**
	 * Does nothing if there is no worker or if the task has been stopped; otherwise the config, if
	 * any, is applied to the worker before it runs on the calling thread.
	 */
	protected void runWorker() {
		if (worker == null || !isRunning()) {
			return;
		}
		if (config != null) {
			worker.applyConfig(config);
		}
		worker.run();
	}

	public boolean isPaused() {
		return false;
	}

	public String getLabel() {
		return decode(25496, -15518);
	}

	/**
	 * Called from run after the session is resolved and before its transfer is looked up.
	 */
	protected abstract void prepare();

	public abstract String getFileName();

	public abstract String getSource();

	/**
	 * Called at the start of run; its value is sent to the sinks as their total size.
	 */
	protected abstract long getTotalSize();

	/**
	 * Final and delegates to the status, so the text shown for a task always comes from its Checks
	 * object.
	 */
	@Override
	public final String toString() {
		return status.getDescription();
	}

	public boolean canResume() {
		return true;
	}

	public boolean isRetryable() {
		return false;
	}

	public boolean isAutoStart() {
		return false;
	}

	public boolean isSilent() {
		return false;
	}

	public List<LabeledFile> getItems() {
		return items;
	}

	public String getHeader() {
		return "";
	}

	public void setItems(ArrayList<LabeledFile> items) {
		this.items = items;
	}

	/**
	 * Compares only the file name, not the path, so files with the same name in different
	 * directories all match; candidate must not be null.
	 */
	public boolean matchesFile(File candidate) {
		return getFileName().equals(candidate.getName());
	}

	/**
	 * Null sinks are ignored, so the forwarding loops never meet a null entry added here.
	 */
	public void addListener(LogSink sink) {
		if (sink != null) {
			listeners.add(sink);
		}
	}

	/**
	 * The guard checks the list, which initLists creates, and not the visitor.
	 */
	public void addObserver(FileVisitor visitor) {
		if (observers != null) {
			observers.add(visitor);
		}
	}

	/**
	 * Passes the running flag as the success value to every sink, then empties the list.
	 */
	private void clearListeners() {
		for (LogSink s : listeners) {
			if (running) {
				s.onFinished(true);
			} else {
				s.onFinished(false);
			}
		}
		listeners.clear();
	}

	/**
	 * Takes the elapsed time from the sinks, so later progress values are shifted by it: if a done
	 * sink reports 500, a following onProgress(20) reaches the sinks as 520.
	 */
	@Override
	public void onFinished(boolean success) {
		elapsed = getElapsed();
	}

	/**
	 * Ignored, because run itself sends the total size to the sinks.
	 */
	@Override
	public void onSize(long size) {
	}

	@Override
	public void onProgress(long value) {
		for (LogSink ls : listeners) {
			ls.onProgress(value + elapsed);
		}
	}

	@Override
	public void onFileChanged(File f) {
		for (LogSink ls : listeners) {
			ls.onFileChanged(f);
		}
	}

	@Override
	public void onFileDeleted(File f) {
		for (LogSink ls : listeners) {
			ls.onFileDeleted(f);
		}
	}

	@Override
	public void onError(ErrorEvent ee) {
		for (LogSink ls : listeners) {
			ls.onError(ee);
		}
	}

	@Override
	public void onMessage(String text) {
		for (LogSink ls : listeners) {
			ls.onMessage(text);
		}
	}

	@Override
	public void onRevision(MailMessage remote, HashedFile local) {
		revision++;
		for (LogSink ls : listeners) {
			ls.onRevision(remote, local);
		}
	}

	@Override
	public void onSkipped(MailMessage m) {
		for (LogSink ls : listeners) {
			ls.onSkipped(m);
		}
	}

	@Override
	public void onDeleted(MailMessage m) {
		for (LogSink ls : listeners) {
			ls.onDeleted(m);
		}
	}

	/**
	 * Returns the elapsed value of the last done sink in list order, or 0 when no sink is done;
	 * with sinks reporting (done, 100), (not done, 300), (done, 40) the result is 40.
	 */
	@Override
	public long getElapsed() {
		long taskSpan = 0L;
		for (LogSink ls : listeners) {
			if (ls.isDone()) {
				taskSpan = ls.getElapsed();
			}
		}
		return taskSpan;
	};

	@Override
	public boolean isDone() {
		return false;
	};

	public HashedFile getSession() {
		return session;
	}

	/**
	 * Bumps the counter, notifies observers, then reports the counter as progress; the third call
	 * with elapsed 0 sends progress 3.
	 */
	@Override
	public void onStart() {
		notifyCount++;
		for (FileVisitor fv : observers) {
			fv.onStart();
		}
		onProgress(notifyCount);
	}

	/**
	 * Only sinks that report themselves done receive the file, and it arrives as a change notice.
	 */
	@Override
	public void onFile(File candidate) {
		for (LogSink ls : listeners) {
			if (ls.isDone()) {
				ls.onFileChanged(candidate);
			}
		}
	}

	/**
	 * A null filter accepts every name.
	 */
	protected boolean checkFilter(Filter fi, String fileName) {
		return fi == null || fi.accepts(fileName);
	}

	/**
	 * Requires the file to have been set by a constructor or setFile.
	 */
	public boolean canReadFile() {
		return file.canRead();
	}

	/**
	 * Static, so it is shared by every instance; the class initializer sets it to null.
	 */
	private static int state[];

	public static void setState(final int[] stateObject) {
		state = stateObject;
	}
	public static int[] getState() {
		return state;
	}
	/**
	 * Filled once by the static initializer and indexed by decode; decodedCache holds the decoded
	 * form of each slot after its first lookup.
	 */
	private static final java.lang.String encodedStrings[];
	private static final java.lang.String decodedCache[];
	/**
	 * Set during class initialization through decode.
	 */
	public static final java.lang.String lookupKeyA;
	public static final java.lang.String lookupKeyB;
	public static final java.lang.String lookupKeyC;

	// Unpacks the scrambled string table: each chunk is prefixed by its length
	// and XOR-scrambled with a per-blob key and a 7-entry salt.
	static {
		setState(null);
		java.lang.String[] strings = new java.lang.String[6];
		int count = 0;
		java.lang.String blob = "";
		int blobLength = blob.length();
		int chunkLength = 13;
		int position = -1;
		int key = 96;
		boolean secondBlob = false;
		// Each pass takes one chunk, XORs every char with the blob key combined with the salt for
		// its position, and stores the interned result in the next slot.
		while (blobLength > 0) {
			position++;
			java.lang.String chunk = blob.substring(position, position + chunkLength);
			char[] chars = chunk.toCharArray();
			int i = 0;
			do {
				int salt;
				switch (i % 7) {
					case 0 : salt = 33; break;
					case 1 : salt = 53; break;
					case 2 : salt = 49; break;
					case 3 : salt = 75; break;
					case 4 : salt = 74; break;
					case 5 : salt = 74; break;
					default : salt = 34; break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ salt));
				i++;
			} while (i < chars.length);
			strings[count++] = new java.lang.String(chars).intern();
			// After a chunk, position points at the char that holds the next chunk's length; the
			// increment at the top of the loop steps past it.
			if ((position += chunkLength) < blobLength) {
				chunkLength = blob.charAt(position);
				continue;
			}
			if (secondBlob) {
				break;
			}
			// When the first blob runs out, the loop restarts on the second with its own key and
			// first chunk length, and stops at the end of that one.
			blob = "";
			blobLength = blob.length();
			chunkLength = 34;
			position = -1;
			key = 47;
			secondBlob = true;
		}
		encodedStrings = strings;
		decodedCache = new java.lang.String[6];
		// Must follow the two assignments above, because decode reads both arrays.
		lookupKeyC = decode(25503, 3317);
		lookupKeyB = decode(25502, 25058);
		lookupKeyA = decode(25501, -11364);
	}

	// Decodes the table entry selected by the index and caches the result.
	private static java.lang.String decode(int index, int keyRaw) {
		// The raw index is XORed with 0x639d and kept to 16 bits: 25503 gives 2 and 25496 gives 5,
		// so the six calls here map onto slots 0 to 5.
		index = (index ^ 0x639d) & 0xffff;
		// A null or empty slot returns an empty string and is never cached.
		if (encodedStrings[index] == null || encodedStrings[index].isEmpty()) return "";
		if (decodedCache[index] == null) {
			char[] chars = encodedStrings[index].toCharArray();

			int mask;
			// The starting mask is looked up from the low byte of the first encoded char, with 59
			// for any value the table does not list.
			switch (chars[0] & 0xff) {
				case 0 : mask = 146; break;
				case 1 : mask = 191; break;
				case 10 : mask = 99; break;
				case 100 : mask = 182; break;
				case 101 : mask = 10; break;
				case 102 : mask = 7; break;
				case 103 : mask = 47; break;
				case 104 : mask = 64; break;
				case 105 : mask = 189; break;
				case 106 : mask = 91; break;
				case 107 : mask = 134; break;
				case 108 : mask = 181; break;
				case 109 : mask = 137; break;
				case 11 : mask = 122; break;
				case 110 : mask = 95; break;
				case 111 : mask = 97; break;
				case 112 : mask = 120; break;
				case 113 : mask = 219; break;
				case 114 : mask = 161; break;
				case 115 : mask = 178; break;
				case 116 : mask = 46; break;
				case 117 : mask = 85; break;
				case 118 : mask = 144; break;
				case 119 : mask = 158; break;
				case 12 : mask = 185; break;
				case 120 : mask = 232; break;
				case 121 : mask = 20; break;
				case 122 : mask = 1; break;
				case 123 : mask = 126; break;
				case 124 : mask = 184; break;
				case 125 : mask = 87; break;
				case 126 : mask = 245; break;
				case 127 : mask = 40; break;
				case 128 : mask = 151; break;
				case 129 : mask = 239; break;
				case 13 : mask = 194; break;
				case 130 : mask = 148; break;
				case 131 : mask = 141; break;
				case 132 : mask = 207; break;
				case 133 : mask = 116; break;
				case 134 : mask = 77; break;
				case 135 : mask = 115; break;
				case 136 : mask = 150; break;
				case 137 : mask = 33; break;
				case 138 : mask = 63; break;
				case 139 : mask = 170; break;
				case 14 : mask = 90; break;
				case 140 : mask = 86; break;
				case 141 : mask = 22; break;
				case 142 : mask = 119; break;
				case 143 : mask = 159; break;
				case 144 : mask = 237; break;
				case 145 : mask = 229; break;
				case 146 : mask = 218; break;
				case 147 : mask = 176; break;
				case 148 : mask = 171; break;
				case 149 : mask = 0; break;
				case 15 : mask = 110; break;
				case 150 : mask = 21; break;
				case 151 : mask = 32; break;
				case 152 : mask = 25; break;
				case 153 : mask = 39; break;
				case 154 : mask = 197; break;
				case 155 : mask = 201; break;
				case 156 : mask = 186; break;
				case 157 : mask = 165; break;
				case 158 : mask = 61; break;
				case 159 : mask = 153; break;
				case 16 : mask = 168; break;
				case 160 : mask = 30; break;
				case 161 : mask = 240; break;
				case 162 : mask = 230; break;
				case 163 : mask = 233; break;
				case 164 : mask = 169; break;
				case 165 : mask = 192; break;
				case 166 : mask = 187; break;
				case 167 : mask = 62; break;
				case 168 : mask = 149; break;
				case 169 : mask = 9; break;
				case 17 : mask = 54; break;
				case 170 : mask = 89; break;
				case 171 : mask = 55; break;
				case 172 : mask = 125; break;
				case 173 : mask = 166; break;
				case 174 : mask = 193; break;
				case 175 : mask = 172; break;
				case 176 : mask = 167; break;
				case 177 : mask = 212; break;
				case 178 : mask = 226; break;
				case 179 : mask = 248; break;
				case 18 : mask = 72; break;
				case 180 : mask = 11; break;
				case 181 : mask = 130; break;
				case 182 : mask = 36; break;
				case 183 : mask = 128; break;
				case 184 : mask = 183; break;
				case 185 : mask = 58; break;
				case 186 : mask = 244; break;
				case 187 : mask = 140; break;
				case 188 : mask = 208; break;
				case 189 : mask = 112; break;
				case 19 : mask = 225; break;
				case 190 : mask = 209; break;
				case 191 : mask = 92; break;
				case 192 : mask = 247; break;
				case 193 : mask = 6; break;
				case 194 : mask = 14; break;
				case 195 : mask = 31; break;
				case 196 : mask = 96; break;
				case 197 : mask = 76; break;
				case 198 : mask = 254; break;
				case 199 : mask = 81; break;
				case 2 : mask = 121; break;
				case 20 : mask = 5; break;
				case 200 : mask = 203; break;
				case 201 : mask = 19; break;
				case 202 : mask = 129; break;
				case 203 : mask = 69; break;
				case 204 : mask = 27; break;
				case 205 : mask = 238; break;
				case 206 : mask = 200; break;
				case 207 : mask = 94; break;
				case 208 : mask = 50; break;
				case 209 : mask = 241; break;
				case 21 : mask = 93; break;
				case 210 : mask = 2; break;
				case 211 : mask = 160; break;
				case 212 : mask = 73; break;
				case 213 : mask = 48; break;
				case 214 : mask = 103; break;
				case 215 : mask = 211; break;
				case 216 : mask = 52; break;
				case 217 : mask = 138; break;
				case 218 : mask = 204; break;
				case 219 : mask = 111; break;
				case 22 : mask = 136; break;
				case 220 : mask = 246; break;
				case 221 : mask = 220; break;
				case 222 : mask = 224; break;
				case 223 : mask = 127; break;
				case 224 : mask = 44; break;
				case 225 : mask = 235; break;
				case 226 : mask = 108; break;
				case 227 : mask = 23; break;
				case 228 : mask = 106; break;
				case 229 : mask = 214; break;
				case 23 : mask = 109; break;
				case 230 : mask = 41; break;
				case 231 : mask = 78; break;
				case 232 : mask = 56; break;
				case 233 : mask = 215; break;
				case 234 : mask = 198; break;
				case 235 : mask = 28; break;
				case 236 : mask = 75; break;
				case 237 : mask = 42; break;
				case 238 : mask = 84; break;
				case 239 : mask = 234; break;
				case 24 : mask = 133; break;
				case 240 : mask = 49; break;
				case 241 : mask = 16; break;
				case 242 : mask = 206; break;
				case 243 : mask = 139; break;
				case 244 : mask = 79; break;
				case 245 : mask = 18; break;
				case 246 : mask = 24; break;
				case 247 : mask = 82; break;
				case 248 : mask = 228; break;
				case 249 : mask = 43; break;
				case 25 : mask = 157; break;
				case 250 : mask = 17; break;
				case 251 : mask = 37; break;
				case 252 : mask = 98; break;
				case 253 : mask = 102; break;
				case 254 : mask = 236; break;
				case 26 : mask = 74; break;
				case 27 : mask = 249; break;
				case 28 : mask = 114; break;
				case 29 : mask = 145; break;
				case 3 : mask = 65; break;
				case 30 : mask = 113; break;
				case 31 : mask = 8; break;
				case 32 : mask = 117; break;
				case 33 : mask = 107; break;
				case 34 : mask = 45; break;
				case 35 : mask = 101; break;
				case 36 : mask = 221; break;
				case 37 : mask = 205; break;
				case 38 : mask = 173; break;
				case 39 : mask = 124; break;
				case 4 : mask = 57; break;
				case 40 : mask = 66; break;
				case 41 : mask = 35; break;
				case 42 : mask = 3; break;
				case 43 : mask = 231; break;
				case 44 : mask = 195; break;
				case 45 : mask = 188; break;
				case 46 : mask = 123; break;
				case 47 : mask = 227; break;
				case 48 : mask = 255; break;
				case 49 : mask = 250; break;
				case 5 : mask = 88; break;
				case 50 : mask = 213; break;
				case 51 : mask = 60; break;
				case 52 : mask = 252; break;
				case 53 : mask = 118; break;
				case 54 : mask = 251; break;
				case 55 : mask = 4; break;
				case 56 : mask = 222; break;
				case 57 : mask = 104; break;
				case 58 : mask = 243; break;
				case 59 : mask = 51; break;
				case 6 : mask = 175; break;
				case 60 : mask = 15; break;
				case 61 : mask = 155; break;
				case 62 : mask = 34; break;
				case 63 : mask = 53; break;
				case 64 : mask = 147; break;
				case 65 : mask = 217; break;
				case 66 : mask = 143; break;
				case 67 : mask = 242; break;
				case 68 : mask = 156; break;
				case 69 : mask = 163; break;
				case 7 : mask = 131; break;
				case 70 : mask = 142; break;
				case 71 : mask = 162; break;
				case 72 : mask = 38; break;
				case 73 : mask = 71; break;
				case 74 : mask = 154; break;
				case 75 : mask = 196; break;
				case 76 : mask = 180; break;
				case 77 : mask = 67; break;
				case 78 : mask = 199; break;
				case 79 : mask = 174; break;
				case 8 : mask = 70; break;
				case 80 : mask = 190; break;
				case 81 : mask = 105; break;
				case 82 : mask = 100; break;
				case 83 : mask = 13; break;
				case 84 : mask = 202; break;
				case 85 : mask = 80; break;
				case 86 : mask = 29; break;
				case 87 : mask = 68; break;
				case 88 : mask = 132; break;
				case 89 : mask = 152; break;
				case 9 : mask = 253; break;
				case 90 : mask = 12; break;
				case 91 : mask = 177; break;
				case 92 : mask = 216; break;
				case 93 : mask = 26; break;
				case 94 : mask = 210; break;
				case 95 : mask = 164; break;
				case 96 : mask = 135; break;
				case 97 : mask = 179; break;
				case 98 : mask = 223; break;
				case 99 : mask = 83; break;
				default : mask = 59; break;
			}

			// Two byte keys come from the argument, the low byte for even positions and the next
			// byte for odd positions, each reduced by the mask modulo 256; for -14808 the bytes
			// are 40 and 198, so a mask of 59 gives 237 and 139.
			int evenKey = (keyRaw & 0xff) - mask;
			if (evenKey < 0) evenKey += 256;
			int oddKey = ((keyRaw & 0xffff) >>> 8) - mask;
			if (oddKey < 0) oddKey += 256;

			for (int i = 0; i < chars.length; ++i) {
				if (i % 2 == 0) {
                    chars[i] ^= evenKey;
					// Each key is rotated right by three bits within a byte and mixed with the
					// char just produced, so every output char depends on all earlier chars of the
					// same parity.
					evenKey = (((evenKey >>> 3) | (evenKey << 5)) ^ chars[i]) & 0xff;
                } else {
                    chars[i] ^= oddKey;
					oddKey = (((oddKey >>> 3) | (oddKey << 5)) ^ chars[i]) & 0xff;
                }
			}

			// Cached interned, so later calls with the same index return the same instance without
			// repeating the work.
			decodedCache[index] = new java.lang.String(chars).intern();
		}
		return decodedCache[index];
	}
}
