package updater;

import javax.swing.JFrame;
import javax.swing.JProgressBar;

/**
 * The progress window shown while the version folders are applied.
 */
public class NewJFrame extends JFrame {

    /**
     * Range 0 to 100, so a percentage maps straight onto the bar.
     */
    private final JProgressBar progressBar = new JProgressBar(0, 100);

    public NewJFrame() {
        setTitle("Updater");
        progressBar.setStringPainted(true);
        add(progressBar);
        setSize(320, 80);
        // Null centers the window on the screen.
        setLocationRelativeTo(null);
    }

    // Takes a percentage from 0 to 100.
    public void setProgress(int progress) {
        progressBar.setValue(progress);
    }
}
