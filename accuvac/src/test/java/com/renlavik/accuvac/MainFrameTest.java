/*
 * Tests how the main window starts up and how the service password dialog unlocks the second tab.
 * Each test opens a fresh FxWindow. Dialogs are driven on the FX thread through FxWindow.call and
 * run. Selecting tab 1 opens the password dialog, whose result is read back from the static
 * MainFrame.service flag.
 */
package com.renlavik.accuvac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renlavik.accuvac.gui.MainFrame;
import com.renlavik.accuvac.gui.MyDialog;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MainFrameTest {

	FxWindow window;

	@BeforeEach
	void open() {
		// The flag is static, so a login in an earlier test would otherwise carry over.
		MainFrame.service = false;
		window = new FxWindow();
	}

	@AfterEach
	void close() {
		window.close();
	}

	@Test
	void startOpensMainWindowWithBothTabs() {
		assertTrue(FxWindow.call(window.stage::isShowing));
		assertEquals(2, window.tabs.getTabs().size());
		// The cast makes assertEquals compare int values instead of an Integer.
		assertEquals(0, (int) FxWindow.call(() -> window.tabs.getSelectionModel().getSelectedIndex()));
		assertTrue(FxWindow.call(() -> window.stage.getTitle().startsWith(MainFrame.guiLabels.getString("APP_MAINFRAME_TITLE_WEINMANN"))));
	}

	private Stage passwordDialog() {
		// The selection is made later on the FX thread, so the dialog is looked up by its title
		// until it appears.
		Platform.runLater(() -> window.tabs.getSelectionModel().select(1));
		String title = MainFrame.guiLabels.getString("APP_PASSWORDFRAME_TITLE");
		Stage[] dialog = new Stage[1];
		FxWindow.waitFor("the password dialog", () -> {
			Window.getWindows().stream().map(w -> (Stage) w).filter(s -> title.equals(s.getTitle())).findFirst()
					.ifPresent(s -> dialog[0] = s);
			return dialog[0] != null;
		});
		return dialog[0];
	}

	private void login(Stage dialog, String password) {
		FxWindow.run(() -> {
			((PasswordField) dialog.getScene().lookup("#pwdFLD")).setText(password);
			((Button) dialog.getScene().lookup("#pwdBTN")).fire();
		});
	}

	@Test
	void wrongPasswordKeepsDialogAndRightOneOpensServiceTab() {
		Stage dialog = passwordDialog();
		login(dialog, "wrong");
		assertTrue(FxWindow.call(dialog::isShowing));
		// A rejected password is cleared and the dialog stays open.
		assertEquals("", FxWindow.call(() -> ((PasswordField) dialog.getScene().lookup("#pwdFLD")).getText()));
		assertFalse(MainFrame.service);

		login(dialog, "SERVICE_PASSWORD");
		FxWindow.waitFor("the dialog to close", () -> !dialog.isShowing());
		assertTrue(MainFrame.service);
		assertEquals(1, (int) FxWindow.call(() -> window.tabs.getSelectionModel().getSelectedIndex()));
	}

	@Test
	void olderPasswordDialogTakesThePasswordsOfTheSettings() {
		// Comma-separated list; entering its second entry must be enough to close the dialog.
		Configuration.getInstance().setString(Configuration.SERVICE_PASSWORDS, "1234,abcd");
		MyDialog dialog = FxWindow.call(() -> new MyDialog(window.stage));
		FxWindow.run(dialog::show);
		FxWindow.run(() -> {
			((PasswordField) dialog.getScene().lookup(".password-field")).setText("abcd");
			((Button) dialog.getScene().lookup(".button")).fire();
		});
		assertFalse(FxWindow.call(dialog::isShowing));
	}

	@Test
	void closingTheDialogReturnsToFirstTab() {
		Stage dialog = passwordDialog();
		FxWindow.run(() -> {
			// Stage.close alone does not fire the close request, so the event is fired first to
			// run the handler that returns to tab 0.
			dialog.fireEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSE_REQUEST));
			dialog.close();
		});
		FxWindow.waitFor("tab 0", () -> window.tabs.getSelectionModel().getSelectedIndex() == 0);
		assertFalse(MainFrame.service);
	}
}
