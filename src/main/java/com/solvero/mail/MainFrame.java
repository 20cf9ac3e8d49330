/*
 * Builds and runs the main Swing window: a row of buttons along the bottom and one swappable
 * content panel in the centre, with the menu bar, desktop About/Preferences/Quit handlers and
 * window events all routed through this frame. Button clicks go to whichever panel is current, and
 * the show*View methods replace that panel. When the window first opens it checks the license,
 * setup and registration state, then launches setup, starts a background startup task or runs the
 * license prompt loop. User-facing text comes from a class-level table of 43 masked strings,
 * unmasked when the class loads and decrypted on demand by decode. initUi must run before the
 * window is shown, because most other methods use the buttons, content panel and menu bar it
 * creates.
 */
package com.solvero.mail;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.Toolkit;
import java.awt.desktop.AboutEvent;
import java.awt.desktop.AboutHandler;
import java.awt.desktop.PreferencesEvent;
import java.awt.desktop.PreferencesHandler;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import com.solvero.util.Messages;

public class MainFrame extends JFrame implements ActionListener, WindowListener,
        ConsoleListener, FrameListener, AboutHandler, PreferencesHandler, QuitHandler, VersionListener {

	/**
	 * Set once in the static initializer through decode.
	 */
	private static final String defaultTitle;

	/**
	 * Counts recordAttempt calls since the last reset; once it passes 1, recordAttempt ends the
	 * process.
	 */
	private int clickCount;
	private JButton startButton;
	/**
	 * The panel now in the CENTER slot. It is null until initUi runs and is replaced by each
	 * show*View method.
	 */
	protected ContentPanel contentView;
	private JButton stopButton;
	private JButton nextButton;
	private JButton backButton;
	private JButton helpButton;
	/**
	 * Non-modal dialog opened on the first recorded attempt. reset hides and disposes it, then
	 * clears this field.
	 */
	private JDialog messageDialog = null;
	private static final long serialVersionUID = 1L;
	/**
	 * Entries produced by the static initializer and looked up by decode. An entry stays null if
	 * fewer than 43 chunks were packed.
	 */
	private static final String[] encryptedStrings;
	/**
	 * Lazy cache that runs parallel to encryptedStrings. Each entry is filled the first time
	 * decode asks for it.
	 */
	private static final String[] decryptedStrings;

	static {
		// the string table is packed in two blocks of length-prefixed, XOR-masked chunks
		String[] strings = new String[43];
		// Index of the next free table slot. The total number of chunks across both blocks must
		// stay at or below 43, or the store overflows the array.
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		// The first chunk of the first block has a fixed length of 200. Every later chunk length
		// is read from the single character just before that chunk.
		int chunkLength = 200;
		int key = 34;
		boolean secondBlock = false;
		int pos = -1;
		while (packedLength > 0) {
			// pos starts at -1, so this increment puts the first chunk at 0. After that, the
			// increment steps past the length character.
			pos++;
			strings[count++] = unmask(packed.substring(pos, pos + chunkLength), key);
			// Example: the first chunk covers 0..199, and pos becomes 200. If 200 is still inside
			// the block, the character there is the next length and the next chunk starts at 201.
			if ((pos += chunkLength) < packedLength) {
				chunkLength = packed.charAt(pos);
				continue;
			}
			// The second block ends the loop when it runs out. When the first block runs out, the
			// loop resets the state for the second block, with length 5 and key 93.
			if (secondBlock) {
				break;
			}
			packed = "";
			packedLength = packed.length();
			chunkLength = 5;
			key = 93;
			secondBlock = true;
			pos = -1;
		}
		encryptedStrings = strings;
		decryptedStrings = new String[43];
		// This must come after both tables are assigned, because decode reads them.
		defaultTitle = decode(-25725, 26492);
	}

	public MainFrame() {

		// set default value
		clickCount = 0;
	}

	/**
	 * Creates the buttons, content panel, icon and menu bar. It must be called once, before the
	 * frame is shown, because later methods cast and use what it sets up.
	 */
	public void initUi() {

		// create button panel
		BorderLayout layout = new BorderLayout();
		layout.setHgap(5);
		layout.setVgap(5);

		this.getContentPane().setLayout(layout);
		stopButton = new JButton(decode(-25728, 8226));
		nextButton = new JButton(decode(-25699, 26742));
		startButton = new JButton(decode(-25720, -29517));
		backButton = new JButton(decode(-25711, 31179));
		helpButton = new JButton(decode(-25702, 5541));

		// buttons report their clicks to this frame
		startButton.addActionListener(this);
		stopButton.addActionListener(this);
		nextButton.addActionListener(this);
		backButton.addActionListener(this);
		helpButton.addActionListener(this);

		// Two equal columns: back sits at the left edge, and the other four buttons are
		// right-aligned in the order they are added.
		JPanel buttonGrid = new JPanel(new GridLayout(1, 2));
		JPanel lhs = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JPanel rhs = new JPanel(new FlowLayout(FlowLayout.RIGHT));

		lhs.add(backButton);
		rhs.add(nextButton);
		rhs.add(stopButton);
		rhs.add(helpButton);
		rhs.add(startButton);
		buttonGrid.add(lhs);
		buttonGrid.add(rhs);

		this.getContentPane().add(buttonGrid, BorderLayout.SOUTH);
		contentView = new HomePanel(this);
		this.getContentPane().add(contentView, BorderLayout.CENTER);
		// Only next and stop are visible at first. runStartupFlow and showRegistration show or
		// hide back later.
		startButton.setVisible(false);
		backButton.setVisible(false);
		helpButton.setVisible(false);
		this.setSize(700, 450);
		updateTitle();
		// The icon is looked up through the system class loader. If the resource is absent, the
		// frame keeps the platform's default icon.
		java.net.URL icon = ClassLoader.getSystemResource(decode(-25667, -20633));
		if (icon != null)
			setIconImage(Toolkit.getDefaultToolkit().getImage(icon));
		// Other methods cast getMenuBar() to MainMenuBar, so the bar must be installed here before
		// any of them runs.
		setMenuBar(new MainMenuBar(this));
		((MainMenuBar) getMenuBar()).setEditing(false);
		// windowOpened runs the startup checks and windowClosing quits, so this registration
		// drives the whole startup and shutdown path.
		addWindowListener(this);
	}

	/**
	 * Builds the title from a decoded base and, when the license name is non-empty, a decoded
	 * separator plus that name. The title is applied only when BaseReader.getReaders() is
	 * non-null.
	 */
	private void updateTitle() {
		String result = decode(-25698, -5315);
		String license = Settings2.getLicenseName();
		if (BaseReader.getReaders() != null) {
			if (license.length() > 0) {
				result = result + decode(-25668, -28220) + license;
			}
			this.setTitle(result);
		}
	}

	/**
	 * Dispatches by comparing the event source with each stored button. If BaseReader.getReaders()
	 * is null, only the start button does anything, and it calls onHelp rather than onStart.
	 */
	@Override
	public void actionPerformed(ActionEvent ae) {
		if (BaseReader.getReaders() == null) {
			if (ae.getSource().equals(startButton)) {
				contentView.onHelp();
			}
			return;
		}
		if (ae.getSource().equals(startButton)) {
			contentView.onStart();
			return;
		}
		if (ae.getSource().equals(stopButton)) {
			contentView.onStop();
			return;
		}
		if (ae.getSource().equals(nextButton)) {
			contentView.onNext();
			return;
		}
		// Any exception, such as a malformed URI or no desktop browse support, is logged and
		// reported in an error message instead of being thrown.
		if (ae.getSource().equals(backButton)) {
			try {
				Desktop.getDesktop().browse(new URI(decode(-25710, -12135)));
			} catch (Exception ex) {
				Emailchemy.log.error(ex.toString());
				Messages.showError(decode(-25679, 4889));
			}
			return;
		}
		if (ae.getSource().equals(helpButton)) {
			contentView.onHelp();
		}
	}

	/**
	 * Forwards to the edit panel only when that panel is current. Otherwise it shows an
	 * information message.
	 */
	public void runAction() {
		if (BaseReader.getReaders() != null) {
			if (contentView instanceof EditPanel) {
				((EditPanel) contentView).runAction();
				return;
			}
		}
		showInfo(decode(-25705, 14576));
	}

	/**
	 * Uses the same routing as runAction: it delegates to EditPanel or shows an information
	 * message.
	 */
	public void notifyDone() {
		if (BaseReader.getReaders() != null) {
			if (contentView instanceof EditPanel) {
				((EditPanel) contentView).notifyDone();
				return;
			}
		}
		showInfo(decode(-25719, -9587));
	}

	public void openPreferences() {

		showPreferences();
	}

	@Override
	public void handlePreferences(PreferencesEvent evt) {

		showPreferences();
	}

	/**
	 * The menu menu item and the desktop preferences handler both end here. The menu bar decides
	 * whether the dialog may open.
	 */
	private void showPreferences() {
		if (((MainMenuBar) getMenuBar()).canShowPreferences()) {
			(new PreferencesDialog(this)).setVisible(true);
		}
	}

	@Override
	public void handleQuitRequestWith(QuitEvent e, QuitResponse response) {

		quit(response);
	}

	private static void quitApp() {
		quit(null);
	}

	/**
	 * Increments the session count and saves the preferences. A save failure is only logged, so
	 * the quit still goes ahead.
	 */
	public static void quit(QuitResponse response) {

		// count this session and save the preferences
		Emailchemy.getPrefs().setSessionCount(Emailchemy.getPrefs().getSessionCount() + 1);
		try {
			Emailchemy.getPrefs().save();
		} catch (IOException e) {
			Emailchemy.log.error(e.toString());
		}
		// With non-null readers, performQuit is called only when the platform supplied a response;
		// windowClosing passes null.
		if (BaseReader.getReaders() != null) {
			if (response != null) {
				response.performQuit();
			}
		} else {
			response.performQuit();
		}
		// The process always ends with status 0 here, whatever happened before.
		System.exit(0);
	}

	@Override
	public void handleAbout(AboutEvent e) {

		showAbout();
	}

	public void showAbout() {

		openAboutDialog();
	}

	private void openAboutDialog() {
		new AboutDialog(this).setVisible(true);
	}

	/**
	 * Exit code 1 means setup is blocked. With non-null readers, each failed check (blocked setup,
	 * empty account name, empty server, unconfigured settings) shows a message and returns without
	 * exiting.
	 */
	public void confirmExit() {
		int exitCode = Emailchemy.getPrefs().isSetupBlocked() ? 1 : 0;
		if (BaseReader.getReaders() != null) {
			if (exitCode != 0) {
				JOptionPane.showMessageDialog(this, decode(-25716, 7519),
				        decode(-25704, -5147), JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			if (Emailchemy.getPrefs().getAccountName().length() == 0) {
				JOptionPane.showMessageDialog(this, decode(-25726, 29326),
				        decode(-25704, -5147), JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			if (Emailchemy.getPrefs().getAccountServer().length() == 0) {
				JOptionPane.showMessageDialog(this, decode(-25726, 29326),
				        decode(-25704, -5147), JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			if (!Settings2.isConfigured()) {
				JOptionPane.showMessageDialog(this, decode(-25697, 29), decode(-25704, -5147),
				        JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			// Only OK continues. Cancel or closing the dialog leaves the application running.
			int r = JOptionPane.showConfirmDialog(this,
			        decode(-25701, 16735), decode(-25704, -5147),
			        JOptionPane.OK_CANCEL_OPTION,
			        JOptionPane.QUESTION_MESSAGE);
			if (r != JOptionPane.OK_OPTION) {
				return;
			}
			// The setup state is stored and committed before exit, so the next launch sees it.
			Emailchemy.getPrefs().setSetupState(decode(-25713, -2665));
			Emailchemy.getPrefs().commit();
			exitCode = 0;
		}
		System.exit(exitCode);
	}

	/**
	 * Repeats the license prompt while it returns true and the user is not yet registered. A false
	 * result ends the loop and may open the registration dialog instead.
	 */
	public void runStartupFlow() {

		boolean shouldShowRegFrame = true;

		while (shouldShowRegFrame) {
			// ask for license details until they are accepted or the prompt is declined
			boolean showLoginView = LicensePrompt.prompt(this);
			if (BaseReader.getReaders() == null) {
				break;
			}
			// A true prompt result with successful registration stops the loop and hides back.
			// Without registration, an information message is shown and the prompt appears again.
			if (showLoginView) {
				if (Settings2.isRegistered()) {
					shouldShowRegFrame = false;
					backButton.setVisible(false);
					updateTitle();
				} else {
					showInfo(decode(-25715, 13852));
				}
				continue;
			}
			shouldShowRegFrame = false;
			if (Settings2.needsRegistration()) {
				showRegistration();
			}
		}
	}

	/**
	 * Shows back before the dialog, so the registration path keeps that button visible.
	 */
	private void showRegistration() {
		backButton.setVisible(true);
		updateTitle();
		RegistrationDialog regView = new RegistrationDialog(this);
		regView.setVisible(true);
	}

	/**
	 * Like openSupportPage, this static method logs any browse or URI error and reports it with an
	 * error message.
	 */
	public static void openHomePage() {
		try {
			Desktop.getDesktop().browse(new URI(decode(-25703, -20071)));
		} catch (Exception ex) {
			Emailchemy.log.error(ex.toString());
			Messages.showError(decode(-25671, -9183));
		}
	}

	public static void openSupportPage() {

		try {
			Desktop.getDesktop().browse(new URI(decode(-25723, -27660)));
		} catch (Exception ex) {
			Emailchemy.log.error(ex.toString());
			Messages.showError(decode(-25709, 25046));
		}
	}

	/**
	 * Swaps the centre panel while a wait cursor is shown. validate lays out the new child;
	 * without it the new panel would not be sized until some later revalidation.
	 */
	public void showEditView() {
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		this.getContentPane().remove(contentView);
		contentView = new EditPanel(this);
		this.getContentPane().add(contentView, BorderLayout.CENTER);
		((MainMenuBar) getMenuBar()).setEditing(true);
		this.validate();
		this.setCursor(Cursor.getDefaultCursor());
	}

	/**
	 * Follows the same swap steps as showEditView, and so do the list, detail, login and settings
	 * variants below. Every panel except EditPanel turns menu editing off.
	 */
	public void showHomeView() {
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		this.getContentPane().remove(contentView);
		contentView = new HomePanel(this);
		this.getContentPane().add(contentView, BorderLayout.CENTER);
		((MainMenuBar) getMenuBar()).setEditing(false);
		this.validate();
		this.setCursor(Cursor.getDefaultCursor());
	}

	public void showListView() {
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		this.getContentPane().remove(contentView);
		contentView = new ListPanel(this);
		this.getContentPane().add(contentView, BorderLayout.CENTER);
		((MainMenuBar) getMenuBar()).setEditing(false);
		this.validate();
		this.setCursor(Cursor.getDefaultCursor());
	}

	public void showDetailView() {
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		this.getContentPane().remove(contentView);
		contentView = new DetailPanel(this);
		this.getContentPane().add(contentView, BorderLayout.CENTER);

		((MainMenuBar) getMenuBar()).setEditing(false);
		this.validate();
		this.setCursor(Cursor.getDefaultCursor());
	}

	public void showLoginView() {

		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		this.getContentPane().remove(contentView);
		contentView = new LoginPanel(this);
		this.getContentPane().add(contentView, BorderLayout.CENTER);
		((MainMenuBar) getMenuBar()).setEditing(false);
		this.validate();
		this.setCursor(Cursor.getDefaultCursor());
	}

	public void showSettingsView() {
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		this.getContentPane().remove(contentView);
		contentView = new SettingsPanel(this);
		this.getContentPane().add(contentView, BorderLayout.CENTER);
		((MainMenuBar) getMenuBar()).setEditing(false);
		this.validate();
		this.setCursor(Cursor.getDefaultCursor());
	}

	/**
	 * Refreshes the shared state only after the user confirms.
	 */
	public void confirmCleanup() {
		if (confirm(decode(-25666, -22850))) {
			Emailchemy.refreshState();
		}
	}

	/**
	 * Stores the validation result in the preferences and reads it back from there. An unlicensed
	 * result goes through quit, which saves the preferences and exits.
	 */
	public void checkLicense() {
		boolean valid = LicenseValidator.validate(this);
		Emailchemy.getPrefs().setLicensed(valid);
		if (!Emailchemy.getPrefs().isLicensed()) {
			quit(null);

		}
	}

	/**
	 * Wraps heading and content in decoded text fragments. Callers get null back when the message
	 * was shown as a blocking information dialog, and the open dialog otherwise.
	 */
	public JDialog createMessageDialog(String heading, String content, boolean block) {
		StringBuilder msg = new StringBuilder();
		msg.append(decode(-25714, 5813)).append(heading).append(decode(-25707, 23841));
		msg.append(decode(-25670, -11225));
		msg.append(content);
		msg.append(decode(-25665, 10614));
		JDialog result = null;
		// Blocking calls with non-null readers show a modal information box and return null, as
		// showDialog does.
		if (BaseReader.getReaders() != null) {
			if (block) {
				this.showInfo(msg.toString());
				return result;
			}
		}

		// The non-blocking path returns an error-type dialog that is already visible and
		// non-modal. recordAttempt keeps it so reset can dispose it later.
		JOptionPane optionPane = new JOptionPane(msg, JOptionPane.ERROR_MESSAGE);
		result = optionPane.createDialog(this, decode(-25677, 27299));

		result.setModal(false);
		result.setVisible(true);
		return result;
	}

	public void showDialog(String heading, String content) {
		this.createMessageDialog(heading, content, true);
	}

	/**
	 * Uses its own set of decoded fragments, separate from createMessageDialog, and always shows a
	 * modal error box.
	 */
	public void reportError(String heading, String content) {
		StringBuilder msg = new StringBuilder();
		msg.append(decode(-25721, -25524)).append(heading).append(decode(-25706, -4535));
		msg.append(decode(-25669, 21135));
		msg.append(content);
		msg.append(decode(-25727, 2729));
		this.showErrorDialog(msg.toString());
	}

	/**
	 * showInfo and showErrorDialog share the same decoded title and differ only in message type.
	 */
	public void showInfo(String text) {
		JOptionPane.showMessageDialog(this, text, decode(-25704, -5147), JOptionPane.INFORMATION_MESSAGE);
	}

	public void showErrorDialog(String text) {
		JOptionPane.showMessageDialog(this, text, decode(-25704, -5147), JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * With non-null readers, the answer is turned into 1 for YES and 0 for anything else, so the
	 * result is true only for YES.
	 */
	public boolean confirm(String text) {
		int answer = JOptionPane.showConfirmDialog(this, text, decode(-25704, -5147), JOptionPane.YES_NO_OPTION);
		if (BaseReader.getReaders() != null) {
			answer = (answer == JOptionPane.YES_OPTION) ? 1 : 0;
		}
		return (answer & 1) != 0;
	}

	/**
	 * Static and without a parent, so it can be called without a frame. The dialog is non-modal,
	 * and DialogCloser is handed to a Swing timer that fires after delay milliseconds.
	 */
	public static void showTimedDialog(String heading, String content,
	        int msgType, int delay) {
		StringBuilder msg = new StringBuilder();
		msg.append(decode(-25714, 5813)).append(heading).append(decode(-25707, 23841));
		msg.append(decode(-25670, -11225));
		msg.append(content);
		msg.append(decode(-25665, 10614));

		JOptionPane optionPane = new JOptionPane(msg, msgType);
		final JDialog dialog = optionPane.createDialog(null, decode(-25704, -5147));

		dialog.setModal(false);
		dialog.setVisible(true);
		new Timer(delay, new DialogCloser(dialog)).start();
	}

	@Override
	public void windowActivated(WindowEvent e) {
	}

	@Override
	public void windowClosed(WindowEvent e) {
	}

	/**
	 * Routes the close box through quit with a null response, so preferences are saved and the
	 * process exits with status 0.
	 */
	@Override
	public void windowClosing(WindowEvent e) {
		quitApp();
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
	}

	@Override
	public void windowIconified(WindowEvent e) {
	}

	/**
	 * Runs the startup sequence. It first rebuilds the menus if ColumnCatalog.reloadMenus is set,
	 * then checks the license if it is not yet stored as valid, then checks whether setup is
	 * needed.
	 */
	@Override
	public void windowOpened(WindowEvent e) {
		boolean validateRegular = ColumnCatalog.reloadMenus;
		if (BaseReader.getReaders() != null) {
			if (validateRegular) {
				hideMenus();
			}
			validateRegular = Emailchemy.getPrefs().isLicensed();
		}
		if (BaseReader.getReaders() != null) {
			if (!validateRegular) {
				checkLicense();
			}
			validateRegular = Emailchemy.getPrefs().needsSetup();
		}
		if (BaseReader.getReaders() != null) {

			// Setup is deferred to the event queue and the method returns here, so in this case
			// the preferences are not saved at the end.
			if (validateRegular) {
				SwingUtilities.invokeLater(new SetupLauncher(this));
				return;
			}
			validateRegular = Settings2.isRegistered();
		}
		// A registered user gets the expiry check and a StartupTask on its own thread, which keeps
		// that work off the event thread. An unregistered user goes to the prompt loop.
		if (validateRegular) {
			checkExpiry();
			StartupTask task = new StartupTask(this);
			Thread t = new Thread(task);
			t.start();
			if (BaseReader.getReaders() == null) {
				runStartupFlow();
			}
		} else {
			runStartupFlow();
		}
		// A save failure is only logged, so opening the window never fails because of it.
		try {
			Emailchemy.getPrefs().save();
		} catch (IOException e1) {
			Emailchemy.log.error(e1.toString());
		}
	}

	/**
	 * Takes every menu off the bar and adds them back in the same order, so the bar ends up with
	 * the same menus.
	 */
	private void hideMenus() {
		MenuBar menuBar = this.getMenuBar();
		if (menuBar == null)
			return;
		List<Menu> menus;
		menus = new ArrayList<Menu>();
		// The menus are collected first so that removing them does not shift the indexes of the
		// loop that reads them.
		for (int pos = 0; BaseReader.getReaders() != null
		        && pos < menuBar.getMenuCount(); pos++) {
			menus.add(menuBar.getMenu(pos));

		}
		for (Menu m : menus) {
			menuBar.remove(m);
			if (BaseReader.getReaders() == null) {
				break;
			}

		}
		for (Menu m : menus) {
			menuBar.add(m);
			if (BaseReader.getReaders() == null) {
				break;
			}
		}
	}

	/**
	 * Shows the expiry dialog when 60 days or fewer are left and more than 5 days have passed
	 * since the last check. With non-null readers, a null expiry date skips all checks.
	 */
	public void checkExpiry() {
		Date expiry = Settings2.getExpiryDate();
		if (BaseReader.getReaders() != null) {
			if (expiry == null) {
				return;
			}
		}
		long expireMillis = expiry.getTime();
		long currentMillis = new Date().getTime();
		// Whole days are computed by integer division by 86,400,000 ms. For example, 90.5 days
		// left gives 90, and cmp1 = signum(30) = 1, so the method returns early.
		long daysLeft = (expireMillis - currentMillis) / (1000 * 60 * 60 * 24);
		long timeSinceLastCheck = (currentMillis - Emailchemy.getPrefs()
		        .getLastCheckDate().getTime()) / (1000 * 60 * 60 * 24);
		// abs makes a last-check date in the future count as elapsed days too. Example: 30 days
		// left and a check 7 days ago give signum(2) > 0, so the dialog opens; 3 days ago gives
		// signum(-2), so it does not.
		timeSinceLastCheck = Math.abs(timeSinceLastCheck);
		int cmp1 = Long.signum(daysLeft - 60);
		if (BaseReader.getReaders() != null) {
			if (cmp1 > 0) {
				return;
			} else {
				cmp1 = Long.signum(timeSinceLastCheck - 5);
			}
		}
		if (cmp1 > 0) {
			ExpiryDialog expiryDialog = new ExpiryDialog(this, daysLeft);
			expiryDialog.setVisible(true);
		}
	}

	/*
	 * ACCESSORS
	 */
	public JButton getStartButton() {
		return startButton;
	}

	public JButton getStopButton() {
		return stopButton;
	}

	public JButton getNextButton() {
		return nextButton;
	}

	/**
	 * setMenuEnabled and setMenuOptions both assume initUi has installed a MainMenuBar.
	 */
	public void setMenuEnabled(boolean enabled) {
		((MainMenuBar) this.getMenuBar()).setMenuEnabled(enabled);
	}

	public void setMenuOptions(boolean enabled) {
		((MainMenuBar) this.getMenuBar()).setMenuOptions(enabled);
	}

	public JButton getHelpButton() {
		return helpButton;
	}

	/**
	 * Does nothing when no attempt is pending. Otherwise it closes and disposes any dialog from
	 * the first attempt and zeroes the count.
	 */
	@Override
	public void reset() {
		if (BaseReader.getReaders() != null) {
			if (clickCount == 0)
				return;
		}
		if (BaseReader.getReaders() != null) {
			if (messageDialog != null) {
				messageDialog.setVisible(false);
				messageDialog.dispose();
				messageDialog = null;
			}
		}
		clickCount = 0;
	}

	/**
	 * The first call opens a non-blocking warning and keeps it. A second call before reset logs an
	 * error and ends the process with status 1.
	 */
	@Override
	public void recordAttempt() {
		clickCount++;
		if (BaseReader.getReaders() != null) {
			if (clickCount == 1) {
				messageDialog = this.createMessageDialog(decode(-25717, 27818), decode(-25718, 2063), false);
				return;
			}
		}
		if (clickCount <= 1)
			return;

		Emailchemy.log.error(decode(-25700, -6385));
		System.exit(1);
	}

	@Override
	public void logError(String txt) {
		Emailchemy.log.error(txt);
	}

	/**
	 * onAbort counts as one attempt, and onDone (below) clears attempts through reset.
	 */
	@Override
	public void onAbort() {
		recordAttempt();
	}

	@Override
	public void onMessage(String msg) {
		logError(msg);
	}

	@Override
	public void onDone() {
		reset();
	}

	/**
	 * Two checks: the latest version must be newer than a decoded reference version, then newer
	 * than the installed version stored in the preferences. Only then is the update dialog shown.
	 */
	@Override
	public void showUpdate(Version latestVersion) {
		Version referenceVersion = new Version(decode(-25672, -28224));
		Version installedVersion = latestVersion;
		if (BaseReader.getReaders() != null) {
			if (!latestVersion.isNewerThan(referenceVersion)) {
				return;
			}
			installedVersion = new Version(Emailchemy.getPrefs().getInstalledVersion());
		}
		if (latestVersion.isNewerThan(installedVersion)) {
			new UpdateDialog(this, latestVersion).setVisible(true);
		}

	}

	/**
	 * A reached state logs the first debug line. With non-null readers it stops there; otherwise
	 * it also logs the second line, which a false argument logs alone.
	 */
	@Override
	public void logState(boolean reached) {
		if (reached) {
			Emailchemy.log.debug(decode(-25724, -16502));
			if (BaseReader.getReaders() != null) {
				return;
			}
		}
		Emailchemy.log.debug(decode(-25722, 19357));
	}

	// removes the XOR mask of one packed chunk
	private static String unmask(String chunk, int key) {
		// Each character is XORed with key ^ mask, where mask cycles through seven values by
		// position. Example: with key 34 at position 0, the XOR value is 34 ^ 125 = 95.
		char[] chars = chunk.toCharArray();
		int pos = 0;
		// The do-while runs once before testing, so a chunk must hold at least one character.
		do {
			int mask;
			switch (pos % 7) {
			case 0:
				mask = 125;
				break;
			case 1:
				mask = 89;
				break;
			case 2:
				mask = 101;
				break;
			case 3:
				mask = 114;
				break;
			case 4:
				mask = 25;
				break;
			case 5:
				mask = 122;
				break;
			default:
				mask = 118;
				break;
			}
			chars[pos] = (char) (chars[pos] ^ (key ^ mask));
			pos++;
		} while (pos < chars.length);
		// The result is interned, so equal table entries share one String instance.
		return new String(chars).intern();
	}

	// decrypts a table entry once and caches it
	private static String decode(int id, int seed) {
		// The id is mapped to a table slot that must fall in 0..42. Example: -25725 is 0xFFFF9B83,
		// and XOR with 0xFFFF9B9B gives 0x18, which is slot 24.
		int index = (id ^ 0xffff9b9b) & 0xffff;
		// Slots that are missing or empty decode to "" and are never cached.
		if (encryptedStrings[index] == null || encryptedStrings[index].length() == 0)
			return "";
		if (decryptedStrings[index] == null) {
			char[] chars = encryptedStrings[index].toCharArray();
			// The low byte of the first masked character picks a base offset, which is subtracted
			// from both seed bytes.
			int base = seedOffset(chars[0] & 0xff);
			// Example: seed 26492 is 0x677C, so the even key starts at 124 minus base and the odd
			// key at 103 minus base, with 256 added to either if it goes negative.
			int evenKey = (seed & 0xff) - base;
			if (evenKey < 0) {
				evenKey += 256;
			}
			int oddKey = ((seed & 0xffff) >>> 8) - base;
			if (oddKey < 0) {
				oddKey += 256;
			}
			// Even and odd positions use separate running keys.
			for (int pos = 0; pos < chars.length; pos++) {
				if (pos % 2 == 0) {
					chars[pos] = (char) (chars[pos] ^ evenKey);
					// After each character, its key is rotated right by 3 bits within a byte and
					// XORed with the decoded character, so each output feeds the next key of the
					// same parity.
					evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[pos]) & 0xff;
				} else {
					chars[pos] = (char) (chars[pos] ^ oddKey);
					oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[pos]) & 0xff;
				}
			}
			// Cached and interned, so later calls for the same slot return the same instance
			// without decoding again; the seed of a later call is then ignored.
			decryptedStrings[index] = new String(chars).intern();
		}
		return decryptedStrings[index];
	}

	/**
	 * Maps a byte value to a base offset. Its caller masks input to 0..255, so only 255 reaches
	 * the default.
	 */
	private static int seedOffset(int value) {
		switch (value) {
		case 0: return 217;
		case 1: return 119;
		case 2: return 225;
		case 3: return 175;
		case 4: return 155;
		case 5: return 199;
		case 6: return 248;
		case 7: return 59;
		case 8: return 30;
		case 9: return 121;
		case 10: return 161;
		case 11: return 137;
		case 12: return 204;
		case 13: return 243;
		case 14: return 254;
		case 15: return 140;
		case 16: return 147;
		case 17: return 232;
		case 18: return 146;
		case 19: return 87;
		case 20: return 7;
		case 21: return 158;
		case 22: return 47;
		case 23: return 154;
		case 24: return 84;
		case 25: return 96;
		case 26: return 128;
		case 27: return 83;
		case 28: return 173;
		case 29: return 143;
		case 30: return 124;
		case 31: return 136;
		case 32: return 11;
		case 33: return 25;
		case 34: return 116;
		case 35: return 187;
		case 36: return 234;
		case 37: return 212;
		case 38: return 77;
		case 39: return 197;
		case 40: return 193;
		case 41: return 64;
		case 42: return 218;
		case 43: return 210;
		case 44: return 253;
		case 45: return 22;
		case 46: return 195;
		case 47: return 57;
		case 48: return 182;
		case 49: return 255;
		case 50: return 39;
		case 51: return 18;
		case 52: return 205;
		case 53: return 219;
		case 54: return 131;
		case 55: return 100;
		case 56: return 189;
		case 57: return 0;
		case 58: return 134;
		case 59: return 200;
		case 60: return 82;
		case 61: return 211;
		case 62: return 186;
		case 63: return 33;
		case 64: return 46;
		case 65: return 73;
		case 66: return 156;
		case 67: return 202;
		case 68: return 97;
		case 69: return 78;
		case 70: return 17;
		case 71: return 141;
		case 72: return 53;
		case 73: return 123;
		case 74: return 238;
		case 75: return 236;
		case 76: return 222;
		case 77: return 170;
		case 78: return 112;
		case 79: return 117;
		case 80: return 221;
		case 81: return 99;
		case 82: return 162;
		case 83: return 148;
		case 84: return 230;
		case 85: return 203;
		case 86: return 26;
		case 87: return 178;
		case 88: return 165;
		case 89: return 37;
		case 90: return 247;
		case 91: return 125;
		case 92: return 168;
		case 93: return 144;
		case 94: return 67;
		case 95: return 62;
		case 96: return 169;
		case 97: return 85;
		case 98: return 122;
		case 99: return 48;
		case 100: return 127;
		case 101: return 153;
		case 102: return 79;
		case 103: return 183;
		case 104: return 215;
		case 105: return 150;
		case 106: return 71;
		case 107: return 174;
		case 108: return 1;
		case 109: return 145;
		case 110: return 151;
		case 111: return 6;
		case 112: return 107;
		case 113: return 58;
		case 114: return 31;
		case 115: return 103;
		case 116: return 114;
		case 117: return 23;
		case 118: return 191;
		case 119: return 207;
		case 120: return 231;
		case 121: return 249;
		case 122: return 250;
		case 123: return 4;
		case 124: return 95;
		case 125: return 229;
		case 126: return 13;
		case 127: return 241;
		case 128: return 80;
		case 129: return 132;
		case 130: return 102;
		case 131: return 209;
		case 132: return 38;
		case 133: return 8;
		case 134: return 60;
		case 135: return 113;
		case 136: return 81;
		case 137: return 89;
		case 138: return 12;
		case 139: return 74;
		case 140: return 239;
		case 141: return 240;
		case 142: return 24;
		case 143: return 20;
		case 144: return 181;
		case 145: return 88;
		case 146: return 92;
		case 147: return 201;
		case 148: return 188;
		case 149: return 166;
		case 150: return 35;
		case 151: return 76;
		case 152: return 2;
		case 153: return 130;
		case 154: return 32;
		case 155: return 194;
		case 156: return 118;
		case 157: return 63;
		case 158: return 233;
		case 159: return 69;
		case 160: return 252;
		case 161: return 235;
		case 162: return 214;
		case 163: return 5;
		case 164: return 159;
		case 165: return 41;
		case 166: return 176;
		case 167: return 179;
		case 168: return 171;
		case 169: return 226;
		case 170: return 3;
		case 171: return 245;
		case 172: return 42;
		case 173: return 227;
		case 174: return 91;
		case 175: return 27;
		case 176: return 192;
		case 177: return 72;
		case 178: return 172;
		case 179: return 149;
		case 180: return 43;
		case 181: return 44;
		case 182: return 129;
		case 183: return 223;
		case 184: return 14;
		case 185: return 184;
		case 186: return 133;
		case 187: return 104;
		case 188: return 50;
		case 189: return 208;
		case 190: return 110;
		case 191: return 198;
		case 192: return 68;
		case 193: return 9;
		case 194: return 94;
		case 195: return 15;
		case 196: return 34;
		case 197: return 246;
		case 198: return 115;
		case 199: return 66;
		case 200: return 10;
		case 201: return 98;
		case 202: return 126;
		case 203: return 105;
		case 204: return 93;
		case 205: return 185;
		case 206: return 101;
		case 207: return 40;
		case 208: return 61;
		case 209: return 164;
		case 210: return 142;
		case 211: return 45;
		case 212: return 55;
		case 213: return 139;
		case 214: return 109;
		case 215: return 108;
		case 216: return 160;
		case 217: return 49;
		case 218: return 16;
		case 219: return 51;
		case 220: return 224;
		case 221: return 228;
		case 222: return 19;
		case 223: return 28;
		case 224: return 213;
		case 225: return 21;
		case 226: return 135;
		case 227: return 52;
		case 228: return 152;
		case 229: return 216;
		case 230: return 177;
		case 231: return 111;
		case 232: return 29;
		case 233: return 138;
		case 234: return 180;
		case 235: return 54;
		case 236: return 237;
		case 237: return 75;
		case 238: return 167;
		case 239: return 244;
		case 240: return 196;
		case 241: return 90;
		case 242: return 242;
		case 243: return 251;
		case 244: return 220;
		case 245: return 65;
		case 246: return 86;
		case 247: return 56;
		case 248: return 70;
		case 249: return 190;
		case 250: return 157;
		case 251: return 206;
		case 252: return 36;
		case 253: return 106;
		case 254: return 163;
		default: return 120;
		}
	}
}
