package com.renlavik.accuvac;

import static org.junit.jupiter.api.Assertions.fail;

import com.renlavik.accuvac.gui.MainFrame;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Test helper: the program's main window, opened through MainFrame.start, and ways to act on it
 * as a user does.
 */
class FxWindow {

	final Stage stage;
	final TabPane tabs;

	FxWindow() {
		try {
			Platform.startup(() -> { });
		} catch (IllegalStateException alreadyStarted) {
			// one toolkit for all test classes
		}
		Platform.setImplicitExit(false);
		stage = call(() -> {
			Stage s = new Stage();
			new MainFrame().start(s);
			return s;
		});
		tabs = (TabPane) stage.getScene().lookup(".tab-pane");
	}

	static <T> T call(Supplier<T> action) {
		if (Platform.isFxApplicationThread()) {
			return action.get();
		}
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(action.get());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		try {
			return result.get(20, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static void run(Runnable action) {
		call(() -> {
			action.run();
			return null;
		});
	}

	static void waitFor(String what, Supplier<Boolean> condition) {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			if (call(condition)) {
				return;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				break;
			}
		}
		fail("timed out waiting for " + what);
	}

	Node tab(int index) {
		return tabs.getTabs().get(index).getContent();
	}

	/** Fires the button with this label on the tab without waiting for its handler. */
	void press(int tab, String labelKey) {
		idle();
		String label = MainFrame.guiLabels.getString(labelKey);
		Button button = call(() -> tab(tab).lookupAll(".button").stream().map(n -> (Button) n)
				.filter(b -> b.getText().equals(label)).findFirst().orElseThrow());
		Platform.runLater(button::fire);
	}

	TextField field(String id) {
		return (TextField) call(() -> tab(1).lookup("#" + id));
	}

	String text(String id) {
		return call(() -> field(id).getText());
	}

	void type(String id, String text) {
		idle();
		run(() -> field(id).setText(text));
	}

	/** Waits for the next message window, closes it and returns its header text. */
	static String message() {
		String[] header = new String[1];
		waitFor("a message", () -> {
			Optional<Window> dialog = Window.getWindows().stream()
					.filter(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane).findFirst();
			dialog.ifPresent(w -> {
				header[0] = ((DialogPane) w.getScene().getRoot()).getHeaderText();
				((Stage) w).close();
			});
			return dialog.isPresent();
		});
		return header[0];
	}

	/** Waits for the running worker: its modal progress window keeps a user from pressing. */
	static void idle() {
		waitFor("the workers", () -> Window.getWindows().stream()
				.noneMatch(w -> w.getScene() != null && w.getScene().getRoot() instanceof GridPane));
	}

	void close() {
		idle();
		run(() -> Window.getWindows().stream().map(w -> (Stage) w).toList().forEach(Stage::close));
	}
}
