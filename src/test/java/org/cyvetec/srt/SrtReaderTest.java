/*
 * Drives the subtitle player end to end through its real Swing window. Each test starts the
 * program through main and finds the two text fields, the slider and the label by their order in
 * the component tree. It then acts through button clicks, field text and slider values. Every read
 * or write of a component runs on the event dispatch thread through edt or invokeAndWait, while
 * the test thread polls with waitFor for effects that arrive later, such as dialogs, timer ticks
 * and window placement. Modal dialogs are found among the open windows, and close disposes every
 * window so each test starts fresh.
 */
package org.cyvetec.srt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each job of the window as a person does it: the program starts through main, and its buttons,
 * fields, slider and label are found in the component tree.
 */
public class SrtReaderTest {

    // The first cue ends last and sizes the slider; the second has no arrow and is skipped.
    private static final String MIXED = "1\n00:00:10,000 --> 00:00:12,400\nLate cue\n\n"
            + "2\n00:00:02,000 00:00:03,500\nBroken cue\n\n"
            + "3\n00:00:04,000 --> 00:00:06,500\nSecond cue\nwith two lines\n";
    /**
     * Expected label for the third cue of MIXED, with one break after each text line; seek(5)
     * shows it because 5 s lies between 4 s and 6.5 s.
     */
    private static final String SECOND = "<html>Second cue<br/>with two lines<br/></html>";
    /**
     * Two short cues with a gap from 0.9 s to 1.5 s, so playing shows ONE, then an empty label,
     * then TWO, all within two seconds.
     */
    private static final String SHORT = "1\n00:00:00,300 --> 00:00:00,900\nOne\n\n"
            + "2\n00:00:01,500 --> 00:00:01,800\nTwo\n";
    /**
     * ONE ends in two breaks, matching a cue followed by a blank line in SHORT; TWO ends in one,
     * matching the last cue of the file.
     */
    private static final String ONE = "<html>One<br/><br/></html>";
    private static final String TWO = "<html>Two<br/></html>";

    /**
     * Gives each test a fresh directory for its subtitle files, removed after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by start for each test; path and time are the first and second JTextField in tree order,
     * so a change in layout order changes which field each one holds.
     */
    private SrtReader window;
    private JTextField path;
    private JTextField time;
    private JSlider slider;
    private JLabel label;

    @Before
    public void start() throws Exception {
        // main may return before the frame shows, so the test polls for it before looking up
        // components.
        SrtReader.main(new String[0]);
        waitFor("the window", () -> showing(SrtReader.class) != null);
        window = showing(SrtReader.class);
        path = all(window, JTextField.class).get(0);
        time = all(window, JTextField.class).get(1);
        slider = all(window, JSlider.class).get(0);
        label = all(window, JLabel.class).get(0);
    }

    @After
    public void close() throws Exception {
        // Runs on the event thread and waits, so every frame and leftover dialog is gone before
        // the next test calls main.
        EventQueue.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    @Test
    public void startShowsTheCentredWindow() throws Exception {
        assertEquals("SRT - Subtitle Player", edt(window::getTitle));
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension size = edt(window::getSize);
        // Integer halves give the centred corner: a 1920x1080 screen and a 600x200 window give 960
        // - 300 = 660 and 540 - 100 = 440.
        int x = screen.width / 2 - size.width / 2;
        int y = screen.height / 2 - size.height / 2;
        // Without a window manager AWT may keep a stale 0,0 for a frame that X shows where main put
        // it, so the screen is read too: Xvfb's root is black around the window.
        Robot robot = new Robot();
        // Passes if AWT reports the centred bounds, or if the screen shows the window's corner
        // pixels inside and black pixels just outside at both the top-left and the bottom-right.
        waitFor("the window in the centre", () -> new Rectangle(x, y, size.width, size.height)
                .equals(edt(window::getBounds))
                || !Color.BLACK.equals(robot.getPixelColor(x, y))
                        && Color.BLACK.equals(robot.getPixelColor(x - 1, y - 1))
                        && !Color.BLACK.equals(robot.getPixelColor(x + size.width - 1, y + size.height - 1))
                        && Color.BLACK.equals(robot.getPixelColor(x + size.width, y + size.height)));
        assertEquals("<html><b>Subtitles</b></html>", edt(label::getText));
        assertEquals("00:00:00,000", edt(time::getText));
    }

    @Test
    public void openPutsTheChosenPathInTheFieldAndCancelLeavesIt() throws Exception {
        File file = srt(SHORT);
        press("Open");
        // press queued the click, so the modal chooser opens without blocking this thread and can
        // be driven from here.
        JFileChooser chooser = dialogWith(JFileChooser.class);
        EventQueue.invokeAndWait(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        waitFor("the chosen path", () -> file.getAbsolutePath().equals(edt(path::getText)));

        press("Open");
        JFileChooser again = dialogWith(JFileChooser.class);
        // The wait for the chooser to close lets any work after cancel finish before the path is
        // checked.
        EventQueue.invokeAndWait(again::cancelSelection);
        waitFor("the chooser to close", () -> !again.isShowing());
        assertEquals(file.getAbsolutePath(), edt(path::getText));
    }

    @Test
    public void loadParsesTheCuesAfterAMissingFileShowedItsMessage() throws Exception {
        // A missing file raises a modal message, and it must be closed before the next load can be
        // pressed.
        load(new File(folder.getRoot(), "missing.srt"));
        closeMessage("Unable to open the Subtitle file. Try another file format");
        load(srt(MIXED));
        // The latest end in MIXED is 12.4 s, which gives a maximum of 12 in whole seconds; 3 s
        // falls between cues, and 11 s lies inside the 10 s to 12.4 s cue.
        assertEquals(12, (int) edt(slider::getMaximum));
        assertEquals(SECOND, seek(5));
        assertEquals("", seek(3));
        assertEquals("<html>Late cue<br/><br/></html>", seek(11));
    }

    @Test
    public void playFollowsTheClockShowsEachCueAndPauseStopsIt() throws Exception {
        load(srt(SHORT));
        Thread.sleep(1000);
        long started = System.currentTimeMillis();
        press("Play");
        waitFor("the first cue", () -> ONE.equals(edt(label::getText)));
        waitFor("the first cue to clear", () -> "".equals(edt(label::getText)));
        waitFor("the last cue", () -> TWO.equals(edt(label::getText)));
        // Sleeps until 2.5 s after Play, past TWO's end at 1.8 s, to show that the last cue stays
        // on the label.
        Thread.sleep(Math.max(0, started + 2500 - System.currentTimeMillis()));
        assertEquals(TWO, edt(label::getText));
        press("Pause");
        long played = System.currentTimeMillis() - started;
        // A tick under way when Pause was pressed may still land.
        Thread.sleep(300);
        long shown = millis(edt(time::getText));
        // The shown clock must stay within 400 ms of the wall time between Play and Pause.
        assertTrue(shown + " ms shown after " + played + " ms", Math.abs(played - shown) < 400);
        // The last cue ends at 1.8 s, so the slider stops at its maximum of 1.
        assertEquals(1, (int) edt(slider::getValue));
        // Pausing enables Jump again and makes the time field editable again.
        assertTrue(edt(() -> button("Jump").isEnabled() && time.isEditable()));
        Thread.sleep(300);
        // The clock is frozen after the pause: 300 ms later it reads the same time.
        assertEquals(shown, millis(edt(time::getText)));
    }

    @Test
    public void playWithNothingLoadedLeavesTheClockWorkingForTheNextFile() throws Exception {
        press("Play");
        closeMessage("Unable to open the Subtitle file. Try another file format");
        Thread.sleep(500);
        // Unloaded, the Play button tries to load again before it pauses.
        press("Pause");
        closeMessage("Unable to open the Subtitle file. Try another file format");
        // After the failed attempts, a real load and Play still reach the last cue.
        load(srt(SHORT));
        press("Play");
        waitFor("the last cue", () -> TWO.equals(edt(label::getText)));
    }

    @Test
    public void jumpMovesToTheTypedTimeAndResetsOnAnotherText() throws Exception {
        load(srt(MIXED));
        EventQueue.invokeAndWait(() -> time.setText("00:00:04,450"));
        press("Jump");
        assertEquals("00:00:04,450", edt(time::getText));
        // The slider counts whole seconds, so 4.450 s gives 4, and the label shows the cue running
        // from 4 s to 6.5 s.
        assertEquals(4, (int) edt(slider::getValue));
        assertEquals(SECOND, edt(label::getText));

        // Text without the full hh:mm:ss,mmm form resets both the clock and the slider to zero.
        EventQueue.invokeAndWait(() -> time.setText("4,450"));
        press("Jump");
        assertEquals("00:00:00,000", edt(time::getText));
        assertEquals(0, (int) edt(slider::getValue));

        // Back before a cue already passed, playing shows that cue again.
        load(srt(SHORT));
        // Jumping to 1.6 s shows TWO; jumping back to 0.1 s and playing must reach ONE again at
        // 0.3 s.
        EventQueue.invokeAndWait(() -> time.setText("00:00:01,600"));
        press("Jump");
        assertEquals(TWO, edt(label::getText));
        EventQueue.invokeAndWait(() -> time.setText("00:00:00,100"));
        press("Jump");
        press("Play");
        waitFor("the first cue", () -> ONE.equals(edt(label::getText)));
    }

    @Test
    public void sliderSeeksOnlyWhenLoadedAndShowsTheCueStrictlyAround() throws Exception {
        // Before a load, moving the slider changes neither the label nor the clock.
        assertEquals("<html><b>Subtitles</b></html>", seek(3));
        assertEquals("00:00:00,000", edt(time::getText));
        load(srt(MIXED));
        assertEquals(SECOND, seek(5));
        assertEquals("00:00:05,000", edt(time::getText));
        // At exactly 4 s, the start of the cue, the label is empty, so a cue shows only strictly
        // after its start.
        assertEquals("", seek(4));
    }

    @Test
    public void enterTogglesPlayWithoutLoading() throws Exception {
        File file = srt(SHORT);
        EventQueue.invokeAndWait(() -> path.setText(file.getPath()));
        JButton play = edt(() -> button("Play"));
        // postActionEvent fires the field's Enter action; the slider keeps its default maximum of
        // 100, which shows that no file was parsed.
        EventQueue.invokeAndWait(time::postActionEvent);
        assertEquals("Pause", edt(play::getText));
        assertEquals(100, (int) edt(slider::getMaximum));
        EventQueue.invokeAndWait(time::postActionEvent);
        assertEquals("Play", edt(play::getText));
    }

    /**
     * Writes the given text into a new file in the temporary folder.
     */
    private File srt(String cues) throws Exception {
        File file = folder.newFile();
        Files.writeString(file.toPath(), cues);
        return file;
    }

    /**
     * Sets the path on the event thread, then clicks Load.
     */
    private void load(File file) throws Exception {
        EventQueue.invokeAndWait(() -> path.setText(file.getPath()));
        press("Load");
    }

    /**
     * setValue notifies the slider's listeners before it returns, so the label read afterwards
     * reflects the seek.
     */
    private String seek(int second) throws Exception {
        EventQueue.invokeAndWait(() -> slider.setValue(second));
        return edt(label::getText);
    }

    /**
     * Returns the first button whose text matches exactly; the text of a button changes, for
     * example from Play to Pause, so this must run on the event thread at the moment of lookup.
     */
    private JButton button(String text) {
        for (JButton b : all(window, JButton.class)) {
            if (b.getText().equals(text)) {
                return b;
            }
        }
        throw new AssertionError("no button " + text);
    }

    // Clicks later, so a modal dialog it opens does not block the test, then waits for the click.
    private void press(String text) throws Exception {
        JButton b = edt(() -> button(text));
        EventQueue.invokeLater(b::doClick);
        // The empty task runs only after the queued click; a modal dialog opened by the click
        // pumps events, so this still returns.
        EventQueue.invokeAndWait(() -> { });
    }

    private void closeMessage(String message) throws Exception {
        JOptionPane pane = dialogWith(JOptionPane.class);
        assertEquals(message, edt(pane::getMessage));
        // Setting the value makes the option pane close its dialog.
        EventQueue.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
        waitFor("the message to close", () -> !pane.isShowing());
    }

    private <T> T dialogWith(Class<T> type) throws Exception {
        waitFor("a dialog with " + type.getSimpleName(), () -> showing(type) != null);
        return showing(type);
    }

    /**
     * Returns the first showing window of the type, or else the first matching component inside a
     * showing dialog; it returns null if neither is found.
     */
    private static <T> T showing(Class<T> type) throws Exception {
        return edt(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && type.isInstance(w)) {
                    return type.cast(w);
                }
                if (w.isShowing() && w instanceof JDialog && !all(w, type).isEmpty()) {
                    return all(w, type).get(0);
                }
            }
            return null;
        });
    }

    /**
     * A depth-first search that adds each match before descending into it, so list indices follow
     * the tree's order.
     */
    private static <T> List<T> all(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(all((Container) c, type));
            }
        }
        return found;
    }

    /**
     * task.get rethrows any exception from call, wrapped in an ExecutionException, on the test
     * thread.
     */
    private static <T> T edt(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        EventQueue.invokeAndWait(task);
        return task.get();
    }

    /**
     * Polls every 20 ms; fail throws after 10 s, which ends the loop.
     */
    private static void waitFor(String what, Callable<Boolean> done) throws Exception {
        long until = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > until) {
                fail("waited in vain for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Splits on colons and the comma: "00:00:04,450" gives ((0*60+0)*60+4)*1000+450 = 4450.
     */
    private static long millis(String hms) {
        String[] p = hms.split("[:,]");
        return ((Long.parseLong(p[0]) * 60 + Long.parseLong(p[1])) * 60 + Long.parseLong(p[2])) * 1000
                + Long.parseLong(p[3]);
    }
}
