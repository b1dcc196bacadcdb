/*
 * Shows a Swing window with a message line above a 0–100 progress bar, meant to be updated from
 * any thread. updateProgress hands each change to the event dispatch thread through invokeLater.
 * The complete flag is set on the calling thread right away, so isComplete can report true before
 * the bar has painted 100. The close button does nothing, and hiding the window disposes it.
 */
package com.jaltatia.webCollab.desktopSharing.loader.progress;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Small window showing a message and the download progress from 0 to 100.
 */
public class ProgressWindow extends JFrame {

    private final JLabel message = new JLabel(" ");
    private final JProgressBar progressBar = new JProgressBar(0, 100);
    /**
     * Volatile because updateProgress writes it on the caller's thread while other threads poll
     * isComplete.
     */
    private volatile boolean complete = false;

    public ProgressWindow() {
        super("Desktop Sharing");
        progressBar.setStringPainted(true);

        JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(message, BorderLayout.NORTH);
        panel.add(progressBar, BorderLayout.CENTER);
        setContentPane(panel);
        // The user cannot close the window while a download is still running.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setSize(400, 100);
        setLocationRelativeTo(null);
    }

    public void updateProgress(final String text, final int value) {
        // Any value of 100 or more counts as complete.
        if (value >= 100) {
            complete = true;
        }
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                message.setText(text);
                progressBar.setValue(value);
            }
        });
    }

    public void updateProgress(final String text) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                message.setText(text);
            }
        });
    }

    /**
     * @return true once the progress has reached 100
     */
    public boolean isComplete() {
        return complete;
    }

    /**
     * A hidden window is disposed, so it keeps no JVM alive once the launched application ends.
     */
    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            super.setVisible(true);
        } else {
            // dispose releases the native window instead of only hiding it.
            dispose();
        }
    }
}
