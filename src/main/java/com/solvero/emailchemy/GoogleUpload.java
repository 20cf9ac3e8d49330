/*
 * Runs a command-line upload of a local mail data directory to a domain account through the GData
 * mail migration service. `main` parses positional and flag arguments, applies proxy settings and
 * a registration check, then builds a `GoogleUpload`. It calls `authenticate` and, only if that
 * succeeds, `execute`. The constructor ties an `UploadSession` to a `MailItemService` and, when
 * authenticated connections are on, to a `ResumeRecord` that can carry on an earlier unfinished
 * run. During `execute` an `UploadTask` reports back through this class's listener callbacks,
 * which print progress to the console and save the resume record after each sent message.
 */
package com.solvero.emailchemy;

import com.google.gdata.client.GoogleAuthTokenFactory.UserToken;
import com.google.gdata.client.appsforyourdomain.migration.MailItemService;
import com.google.gdata.util.AuthenticationException;
import com.solvero.es.og;
import com.solvero.es.AccountId;
import com.solvero.es.UploadSession;
import com.solvero.es.UploadFormat;
import com.solvero.es.UploadListener;
import com.solvero.es.ResumeRecord;
import com.solvero.mail.AppSettings;
import com.solvero.mail.Emailchemy;
import com.solvero.mail.ErrorEvent;
import com.solvero.mail.HashedFile;
import com.solvero.mail.LogSink;
import com.solvero.mail.MailMessage;
import com.solvero.mail.MetadataFileReader;
import com.solvero.mail.Settings2;
import com.solvero.util.Tickable;
import com.solvero.util.ProxyAuthenticator;

import java.io.File;
import java.net.Authenticator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.prefs.Preferences;

public class GoogleUpload implements LogSink, UploadListener {

    /**
     * Command-line flags and value prefixes that `main` compares against each argument after the
     * first seven, plus the pattern used to stamp the session with the current date.
     */
    private static final String ARG_MODE_THREE, ARG_MODE_ZERO, ARG_OPTION_3, ARG_OPTION_4,
            ARG_OPTION_1, ARG_OPTION_2, ARG_LIST_PREFIX, ARG_ZERO_ITEM_FOLDERS,
            ARG_ARCHIVE_EXTENSION, ARG_TIMEOUT_PREFIX, ARG_PROXY_HOST_PREFIX, ARG_PROXY_PORT_PREFIX,
            ARG_PROXY_AUTH_PREFIX, ARG_AUTH_FILE_PREFIX, ARG_DISABLE_AUTH_FLAG, DATE_FORMAT;
    /**
     * Console texts and system property names, looked up by index throughout the class; indices 0
     * to 17 are all filled in the static block.
     */
    private static final String[] messages;
    static {
        ARG_MODE_THREE = decode("");
        ARG_OPTION_4 = decode("");
        ARG_ARCHIVE_EXTENSION = decode("");
        ARG_OPTION_1 = decode("");
        ARG_OPTION_3 = decode("");
        ARG_TIMEOUT_PREFIX = decode("");
        ARG_PROXY_PORT_PREFIX = decode("");
        ARG_PROXY_AUTH_PREFIX = decode("");
        ARG_ZERO_ITEM_FOLDERS = decode("");
        ARG_MODE_ZERO = decode("");
        DATE_FORMAT = decode("");
        ARG_LIST_PREFIX = decode("");
        ARG_AUTH_FILE_PREFIX = decode("");
        ARG_OPTION_2 = decode("");
        ARG_DISABLE_AUTH_FLAG = decode("");
        ARG_PROXY_HOST_PREFIX = decode("");

        String[] strings = new String[ 18 ];
        strings[ 0 ] = decode("");
        strings[ 1 ] = decode("");
        strings[ 2 ] = decode("");
        strings[ 3 ] = decode("");
        strings[ 4 ] = decode("");
        strings[ 5 ] = decode("");
        strings[ 6 ] = decode("");
        strings[ 7 ] = decode("");
        strings[ 8 ] = decode("");
        strings[ 9 ] = decode("");
        strings[ 10 ] = decode("");
        strings[ 11 ] = decode("");
        strings[ 12 ] = decode("");
        strings[ 13 ] = decode("");
        strings[ 14 ] = decode("");
        strings[ 15 ] = decode("");
        strings[ 16 ] = decode("");
        strings[ 17 ] = decode("");
        messages = strings;
    }

    // strings are stored XOR-masked with a five-value key
    private static String decode(String marker) {
        char[] chars = marker.toCharArray();
        for (int currentIndex = 0; currentIndex < chars.length; currentIndex++) {
            int key;
            switch( currentIndex % 5 ) {
                case 0: key = 73;
                    break;
                case 1: key = 33;
                    break;
                case 2: key = 109;
                    break;
                case 3: key = 90;
                    break;
                default: key = 19;
                    break;
            }
            chars[ currentIndex ] = ( char ) ( chars[ currentIndex ] ^ key );
        }
        return new String( chars ).intern();
    }

    private MailItemService mailService;
    private UploadSession session;
    private Tickable worker;
    /**
     * Value returned from every `onSendFailed` call: 3 by default, or 0 when the matching flag is
     * given.
     */
    private int mode;
    /**
     * When false, no resume record is loaded, registered as a listener or saved.
     */
    private boolean useAuth;

    public GoogleUpload( File dataDir, String domain, String user, String [] peopleList,
            boolean [] options, int mode, boolean useAuthenticatedConnection,
            boolean zeroItemFolders, int adaptiveTimeout, boolean useArchiveExtension ) {
        this.mode = mode;
        this.useAuth = useAuthenticatedConnection;
        // Account identity is built from the domain and user together; `canResume` compares a
        // stored record against this id.
        AccountId account = AccountId.of(domain + "" + user);
        mailService = new MailItemService(messages[16], UploadSession.address().getProtocol(), UploadSession.address().getAuthority());
        // Formats the current time as the session's date string, so two runs started at different
        // moments get different values.
        String dateStr = new SimpleDateFormat(DATE_FORMAT).format(new Date());
        ResumeRecord previousRecord = null;
        // Resuming is only considered with authenticated connections; otherwise the session always
        // starts with no previous record.
        if (useAuthenticatedConnection) {
            previousRecord = ResumeRecord.load();
            // keep the previous record only if it matches this upload
            if (!canResume(previousRecord, account.getId(), dataDir, zeroItemFolders)) {
                previousRecord = null;
            }
        }
        session = new UploadSession(mailService, account, this, dateStr, peopleList,
                options, dataDir, previousRecord, adaptiveTimeout, useArchiveExtension);
        // Only a fresh authenticated upload reaches this call, so the session is asked for its
        // record before `execute` registers and saves it.
        if ((previousRecord == null) && useAuthenticatedConnection) {
            session.getRecord();
        }
    }

    public boolean authenticate(String login, String password, File authFile) {
        boolean result = false;
        try {
            // Credentials are checked here; an `AuthenticationException` skips `result = true`, so
            // the method returns false and `main` never calls `execute`.
            mailService.setUserCredentials(login, password);
            result = true;
            if (authFile == null) {
                return result;
            }
            // Reached only when an auth file was given; the fetched token is not used further in
            // this method.
            UserToken token = (UserToken) mailService.getAuthTokenFactory().getAuthToken();
        } catch (AuthenticationException ex) {
            System.err.println(ex);
        }
        return result;
    }

    public void execute() {
        // Both hashed files wrap the session's source directory: one reads it with the metadata
        // format and the other writes through `UploadFormat` bound to this session.
        HashedFile source = new HashedFile(session.getSource(), new MetadataFileReader.Format());
        HashedFile output = new HashedFile(session.getSource(), new UploadFormat(session));
        worker = new UploadTask(source, output);
        ((UploadTask) worker).addListener(this);
        // This object is registered first and the resume record second, so the record only sees
        // task events in authenticated mode.
        if (useAuth) {
            ((UploadTask) worker).addListener(session.getRecord());
        }
        // `run` is called directly on this thread, so the record save below happens only after the
        // whole upload returns.
        worker.run();
        if (useAuth)
            session.getRecord().save();
    }

    /**
     * A null record returns true, but the caller's record is then still null, so a fresh upload
     * follows. A record that is finished, or whose source or account differs from this run, is
     * rejected. A matching unfinished record is kept only when the zero-item-folders flag (passed
     * in as `uploaded`) is set.
     */
    private boolean canResume(ResumeRecord previousRecord, String account,
            File dataDir, boolean uploaded) {
        if (previousRecord == null) {
            return true;
        }
        System.out.print(messages[4]);
        if (previousRecord.isFinished() || !previousRecord.getSource().equals(dataDir)
                || !previousRecord.getAccount().equals(account)) {
            System.out.println(messages[3]);
            return false;
        }
        if (!uploaded) {
            System.out.println(messages[2]);
            return false;
        }
        System.out.println(messages[5]);
        return true;
    }

    @Override
    public int onSendFailed(String sourceFolder, MailMessage item, String detail) {
        System.out.print(messages[6]);
        return mode;
    }

    @Override
    public void onFinished(boolean fatal) {
        System.out.println(messages[17] + fatal);
    }

    @Override
    public void onFileChanged(File source) {
        System.out.println(messages[0] + source);
    }

    @Override
    public void onRevision(MailMessage item, HashedFile result) {
        // Save and print only when the session reports the item as sent; saving here keeps the
        // record current if the run stops before `execute` saves it at the end.
        if (session.wasSent()) {
            if (useAuth)
                session.getRecord().save();
            System.out.println(item.getMessageId() + messages[1] + item.getSubject());
        }
    }

    @Override
    public void onText(String msg) {
    }

    @Override
    public void onMessage(String msg) {
    }

    @Override
    public void onError(ErrorEvent ex) {
    }

    @Override
    public void onSkipped(MailMessage item) {
    }

    @Override
    public void onSize(long bytes) {
    }

    @Override
    public void onProgress(long bytes) {
    }

    @Override
    public void onFileDeleted(File fileName) {
    }

    @Override
    public void onValue(String label, long value) {
    }

    @Override
    public long getElapsed() {
        return 0L;
    }

    @Override
    public boolean isDone() {
        return false;
    }

    @Override
    public void onMessageHandled(MailMessage item, boolean complete) {
    }

    @Override
    public void onDeleted(MailMessage item) {
    }

    public static void main(String[] args) {
        File sourceFile = null;
        String domain = "", userName = "", password = "", projectName = "";
        // Defaults that apply when no flag overrides them: mode 3, adaptive timeout 2,
        // authenticated connections on.
        int mode = 3;
        boolean zeroItemFolders = false;
        // Indices 1 to 4 can be set by flags; nothing in this method sets index 0.
        boolean[] options = new boolean[5];
        ArrayList groupList = new ArrayList();
        int adaptiveTimeout = 2;
        boolean useArchiveExtension = false;
        String proxyHost = "", proxyPort = "";
        String proxyUser = "";
        String proxyPassword = "";
        File authFile = null;
        boolean useAuth = true;
        // The property is set only when its name decodes to a non-empty string.
        if (messages[ 8 ].length() > 0)
            System.setProperty(messages[ 8 ], messages[ 13 ]);
        try {
            AppSettings prefs = Emailchemy.getPrefs();
            if (prefs == null) {
                prefs = new AppSettings(Preferences.userNodeForPackage(Emailchemy.class));
                Emailchemy.setPrefs(prefs);
            }
            // Positional arguments are registration name, registration key, source path, domain,
            // user, project name and password, in that order. With fewer than seven, the flag loop
            // runs no iterations and only the usage text is printed.
            if (args.length >= 7) {
                Emailchemy.getPrefs().setRegName(args[ 0 ]);
                Emailchemy.getPrefs().setRegKey(args[ 1 ]);
                // If a stored key fails verification, it is cleared and the settings are reloaded,
                // so the check at 337 then sees the state after that reload.
                if (Settings2.hasKey() && !Settings2.verify(true)) {
                    Emailchemy.getPrefs().setRegKey("");
                    Settings2.reload();
                }
                sourceFile = new File(args[ 2 ]);
                if (!sourceFile.exists()) {
                    throw new IllegalArgumentException(messages[7]);
                }
                domain = args[ 3 ];
                userName = args[ 4 ];
                projectName = args[ 5 ];
                password = args[ 6 ];
            }
            // Flags are matched in order and the first match wins; unrecognized arguments are
            // ignored. A later repeat of the same flag overwrites an earlier one.
            for (int i = 7; i < args.length; i ++) {
                if (ARG_MODE_THREE.equals(args[ i ]))
                    mode = 3;
                else if (ARG_MODE_ZERO.equals(args[ i ]))
                    mode = 0;
                else if (ARG_OPTION_3.equals(args[ i ]))
                    options[ 3 ] = true;
                else if (ARG_OPTION_4.equals(args[ i ]))
                    options[ 4 ] = true;
                else if (ARG_OPTION_1.equals(args[ i ]))
                    options[ 1 ] = true;
                else if (ARG_OPTION_2.equals(args[ i ]))
                    options[ 2 ] = true;
                else if (args[ i ].startsWith(ARG_LIST_PREFIX))
                    groupList.add(args[ i ].split("")[ 1 ]);
                else if (ARG_ZERO_ITEM_FOLDERS.equals(args[ i ]))
                    zeroItemFolders = true;
                else if (ARG_ARCHIVE_EXTENSION.equals(args[ i ]))
                    useArchiveExtension = true;
                else if (args[ i ].startsWith(ARG_TIMEOUT_PREFIX))
                    adaptiveTimeout = Integer.parseInt(args[ i ].split("")[ 1 ]);
                else if (args[ i ].startsWith(ARG_PROXY_HOST_PREFIX))
                    proxyHost = args[ i ].split("")[ 1 ];
                else if (args[ i ].startsWith(ARG_PROXY_PORT_PREFIX))
                    proxyPort = args[ i ].split("")[ 1 ];
                else if (args[ i ].startsWith(ARG_PROXY_AUTH_PREFIX)) {
                    String[] userAndPassword = args[ i ].split("")[ 1 ].split("");
                    proxyUser = userAndPassword[ 0 ];
                    proxyPassword = userAndPassword[ 1 ];
                } else if (args[ i ].startsWith(ARG_AUTH_FILE_PREFIX)) {
                    authFile = new File(args[ i ].split("")[ 1 ]);
                } else if (ARG_DISABLE_AUTH_FLAG.equals(args[ i ])) {
                    useAuth = false;
                }
            }
            if (args.length >= 7) {
                // The port and proxy credentials take effect only when a proxy host was given.
                // Each value is written under two property names, and the authenticator is
                // installed only if a proxy user is present.
                if (proxyHost.length() > 0) {
                    System.setProperty(messages[10], proxyHost);
                    System.setProperty(messages[12], proxyHost);
                    if (proxyPort.length() > 0) {
                        System.setProperty(messages[11], proxyPort);
                        System.setProperty(messages[15], proxyPort);
                    }
                    if (proxyUser.length() > 0) {
                        Authenticator.setDefault(new ProxyAuthenticator(proxyUser, proxyPassword.toCharArray()));
                    }
                }
                boolean allowed;
                // Without a stored key the upload is always allowed. With one, the `og` check runs
                // against the domain combined with the user name.
                if (Settings2.hasKey()) {
                    allowed = new og(Emailchemy.getPrefs().getRegistrationKey(), domain + "" + userName)
                            .b_3();
                    if (!allowed) {
                        System.out.println(messages[9]);
                    }
                } else {
                    allowed = true;
                }
                if (allowed) {
                    GoogleUpload factory = new GoogleUpload(sourceFile,
                            domain, userName, ( String[ ] ) groupList.toArray(new String[ 0 ]),
                            options, mode, useAuth, zeroItemFolders, adaptiveTimeout, useArchiveExtension);
                    // The login passed to the service joins the project name and the user name.
                    // `execute` runs only if `setUserCredentials` did not throw.
                    if (factory.authenticate(projectName + "" + userName, password, authFile)) {
                        factory.execute();
                    }
                }
            } else {
                System.out.println(messages[14]);
            }
        } catch (Exception exception) {
            System.out.println(messages[14]);
            System.out.println(exception);
        }
    }
}
