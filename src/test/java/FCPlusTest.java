/*
 * Exercises FCPlus end to end by calling its main with paths to files written into a per-test
 * temporary folder, then reading its result text area, file labels and dialogs. Every Swing read
 * or click runs through onEdt, which queues the work on the event thread and waits up to ten
 * seconds for it. waitFor repeats such reads until a window or condition appears. start returns
 * only the frame that main newly opened, so several frames can coexist in one test, and
 * closeWindows disposes every window after each test.
 */
import static java.util.concurrent.Executors.callable;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the real window: FCPlus.main or its frame's components, as a user would. Needs a display. */
class FCPlusTest {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * JUnit fills this instance field with a fresh folder for every test method and removes it
     * afterwards, so file names like a.txt can be reused across tests.
     */
    @TempDir
    Path dir;

    @AfterEach
    void closeWindows() throws Exception {
        // callable wraps the Runnable so onEdt can wait until all windows are disposed; the
        // returned value is null and ignored.
        onEdt(callable(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose)));
    }

    @Test
    void twoPathsOnTheCommandLineAreComparedAtOnce() throws Exception {
        String a = write("a.txt", "same\nalpha\nlast\n", UTF8);
        String b = write("b.txt", "same\nbeta\n", UTF8);

        String text = result(start(a, b));

        assertFalse(text.contains("行 1:"), text);
        assertTrue(text.contains("行 2:\n  A: alpha\n  B: beta\n行 3:\n  A: last\n  B: [行なし]\n"), text);
        assertTrue(text.contains("合計 2 箇所の差分が見つかりました。"), text);
    }

    @Test
    void droppedFilesAreComparedByTheButton() throws Exception {
        File a = new File(write("a.txt", "one\ntwo\n", UTF8));
        File b = new File(write("b.txt", "one\nTWO\n", UTF8));
        FCPlus frame = start();
        List<FCPlus.FileDropPanel> panels = find(frame, FCPlus.FileDropPanel.class);

        // drop runs canImport before importData, as a real drag would, so true means the panel
        // both accepted and stored the file.
        assertTrue(drop(panels.get(0), Collections.singletonList(a)));
        assertFalse(drop(panels.get(0), Collections.<File>emptyList()), "an empty drop is refused");
        // Of several dropped files only the first is taken.
        assertTrue(drop(panels.get(1), Arrays.asList(b, a)));
        assertEquals("選択: a.txt", label(panels.get(0)));
        assertEquals("選択: b.txt", label(panels.get(1)));

        // doClick must run on the event thread, and onEdt waits for it, so the comparison has
        // finished before the result is read.
        onEdt(callable(() -> compareButton(frame).doClick()));

        String text = result(frame);
        assertTrue(text.contains("ファイルA: a.txt (2 行)\nファイルB: b.txt (2 行)"), text);
        assertTrue(text.contains("行 2:\n  A: two\n  B: TWO\n"), text);
        assertTrue(text.contains("合計 1 箇所の差分が見つかりました。"), text);
    }

    @Test
    void checkboxIgnoresOnlyLeadingAndTrailingSpaces() throws Exception {
        String a = write("a.txt", "\u3000 abc \u3000\na b\n \u3000\n", UTF8);
        String b = write("b.txt", "abc\na  b\n", UTF8);
        FCPlus frame = start(a, b);
        assertTrue(result(frame).contains("合計 3 箇所の差分が見つかりました。"), result(frame));

        onEdt(callable(() -> {
            // Both clicks share one event-thread task, so the comparison sees the box already
            // checked.
            find(frame, JCheckBox.class).get(0).doClick();
            compareButton(frame).doClick();
        }));

        String text = result(frame);
        assertTrue(text.contains("オプション: [空白無視: ON]"), text);
        assertFalse(text.contains("行 1:"), text);
        // A space inside a line still counts, and a blank line is no match for a missing one.
        assertTrue(text.contains("行 2:\n  A: a b\n  B: a  b\n行 3:\n  A:  \u3000\n  B: [行なし]\n"), text);
        assertTrue(text.contains("合計 2 箇所の差分が見つかりました。"), text);
    }

    @Test
    void shiftJisUtf8AndLatin1FilesAreDecoded() throws Exception {
        String text = "日本語のテキスト\n二行目";
        // Shift_JIS with CRLF endings matches UTF-8 with LF endings, so neither the encoding nor
        // the line ending shows up as a difference.
        String sjis = write("sjis.txt", text.replace("\n", "\r\n") + "\r\n", Charset.forName("MS932"));
        String utf8 = write("utf8.txt", text + "\n", UTF8);
        assertTrue(result(start(sjis, utf8)).contains("差分はありません。完全に一致しています。"));
        String bom = write("bom.txt", "\uFEFF" + text + "\n", UTF8);
        assertTrue(result(start(bom, utf8)).contains("差分はありません。完全に一致しています。"));

        // These bytes decode in neither UTF-8 nor Shift_JIS, so ISO-8859-1 reads them.
        String latin1 = write("latin1.txt", "caf\u00e9 au lait\n", Charset.forName("ISO-8859-1"));
        String utf8Latin = write("utf8-latin.txt", "caf\u00e9 au lait\n", UTF8);
        assertTrue(result(start(latin1, utf8Latin)).contains("差分はありません。完全に一致しています。"));
    }

    @Test
    void autoCloseEndsTheWindowOnlyWhenTheFilesMatch() throws Exception {
        String a = write("a.txt", "x\n", UTF8);
        String same = write("same.txt", "x\n", UTF8);
        String other = write("other.txt", "y\n", UTF8);
        // Taken before any frame starts, so the elapsed time below covers the whole countdown. The
        // 4000 ms bound leaves slack under five seconds.
        long started = System.currentTimeMillis();
        // The switch is accepted with a slash or a dash, in any letter case, in short or long
        // form, and before or after the paths.
        FCPlus closing = start("/AC", a, same);
        FCPlus closingToo = start(a, same, "-Ac");
        FCPlus staying = start("/AutoClose", a, other);
        FCPlus withoutSwitch = start(a, same);

        assertTrue(result(closing).contains("5 秒後に自動終了します..."), result(closing));
        // A disposed frame stops being displayable, so this waits until both auto-closing frames
        // have gone.
        waitFor(() -> !closing.isDisplayable() && !closingToo.isDisplayable());
        assertTrue(System.currentTimeMillis() - started >= 4000, "the countdown lasts about five seconds");

        // Differing files keep their frame open even with the switch given.
        assertTrue(onEdt(staying::isDisplayable));
        assertTrue(result(staying).contains("合計 1 箇所の差分が見つかりました。"), result(staying));
        assertFalse(result(staying).contains("秒後に自動終了します"));
        assertTrue(onEdt(withoutSwitch::isDisplayable));
        assertFalse(result(withoutSwitch).contains("秒後に自動終了します"));
    }

    @Test
    void warningsForAMissingFileTheSameFileAndAReadError() throws Exception {
        String a = write("a.txt", "x\n", UTF8);

        // The missing path is shown in panel B's label, and the comparison is refused with a
        // warning dialog.
        FCPlus frame = start(a, dir.resolve("missing.txt").toString());
        assertEquals("※ファイルが存在しません", label(find(frame, FCPlus.FileDropPanel.class).get(1)));
        // The dialog is located by its title among showing dialogs, not by its owner.
        JDialog warning = dialog("警告");
        assertTrue(message(warning).contains("ファイル A と ファイル B の両方を指定してください。"));
        onEdt(callable(warning::dispose));

        // Passing one path twice opens a dialog of its own instead of comparing.
        start(a, a);
        onEdt(callable(dialog("同一ファイル検出")::dispose));

        // A folder exists, but no charset can read it.
        assertEquals("ファイル読み込みエラー: ファイルの読み込みに失敗しました。", result(start(a, dir.toString())));
    }

    // --- helpers ---

    /** Starts the program as its command line does and returns the window it opened. */
    private static FCPlus start(String... args) throws Exception {
        // Snapshot of the windows before main runs, so frames left open earlier in the same test
        // are not mistaken for the new one.
        List<Window> before = Arrays.asList(Window.getWindows());
        FCPlus.main(args);
        return showing(FCPlus.class, frame -> !before.contains(frame));
    }

    private static <W extends Window> W showing(Class<W> type, Predicate<W> which) throws Exception {
        // Returning null makes waitFor poll again. isShowing skips windows that exist but are not
        // yet visible.
        return waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing() && which.test(type.cast(w))) {
                    return type.cast(w);
                }
            }
            return null;
        });
    }

    private String write(String name, String text, Charset charset) throws Exception {
        // Files.write creates or overwrites the file and returns its path, whose string form is
        // what main expects.
        return Files.write(dir.resolve(name), text.getBytes(charset)).toString();
    }

    private static boolean drop(JComponent panel, List<File> files) throws Exception {
        // Offers only the file-list flavor. getTransferData ignores its argument and returns the
        // given list unchanged, so an empty list reaches the panel as is.
        Transferable fileList = new Transferable() {
            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] { DataFlavor.javaFileListFlavor };
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.javaFileListFlavor.equals(flavor);
            }

            @Override
            public Object getTransferData(DataFlavor flavor) {
                return files;
            }
        };
        return onEdt(() -> {
            TransferHandler handler = panel.getTransferHandler();
            TransferHandler.TransferSupport support = new TransferHandler.TransferSupport(panel, fileList);
            // Short-circuit: importData runs only when canImport accepts, and false from either
            // step reports a refused drop.
            return handler.canImport(support) && handler.importData(support);
        });
    }

    private static JDialog dialog(String title) throws Exception {
        return showing(JDialog.class, dialog -> title.equals(dialog.getTitle()));
    }

    private static String message(JDialog dialog) throws Exception {
        // getMessage returns an Object; String.valueOf turns it into text.
        return onEdt(() -> String.valueOf(find(dialog, JOptionPane.class).get(0).getMessage()));
    }

    private static JButton compareButton(FCPlus frame) {
        for (JButton button : find(frame, JButton.class)) {
            // The button is matched by its exact label text, so renaming it in FCPlus breaks every
            // test that compares by clicking.
            if ("テキスト差分を比較する".equals(button.getText())) {
                return button;
            }
        }
        throw new AssertionError("no compare button");
    }

    private static String result(FCPlus frame) throws Exception {
        // The first text area in depth-first order is taken as the result view.
        return onEdt(() -> find(frame, JTextArea.class).get(0).getText());
    }

    private static String label(Container panel) throws Exception {
        return onEdt(() -> find(panel, JLabel.class).get(0).getText());
    }

    /**
     * Depth-first, pre-order search. A match is added before its children, in getComponents order.
     * Every Swing component is a Container, so nested panels are searched too.
     */
    private static <T> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }

    /**
     * Must not be called from the event thread itself: the queued task would wait behind the
     * caller until the ten-second timeout. Exceptions from the call come back wrapped in
     * ExecutionException.
     */
    private static <T> T onEdt(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        SwingUtilities.invokeLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    /** Polls on the event thread until the probe gives a value other than null or false. */
    private static <T> T waitFor(Callable<T> probe) throws Exception {
        // The deadline is checked only after a probe, so at least one probe always runs. A slow
        // probe can still stretch the total wait past ten seconds.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            T value = onEdt(probe);
            // Accepts both Boolean probes and probes returning objects. Only null or false counts
            // as not ready.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop.
                fail("timed out waiting on the window");
            }
            Thread.sleep(50);
        }
    }
}
