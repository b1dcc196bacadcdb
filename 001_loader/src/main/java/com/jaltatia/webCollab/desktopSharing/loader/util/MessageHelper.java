/*
 * Shows a modal error dialog with the message as a label above a scrollable, read-only view of an
 * exception's stack trace, titled from the "error.title" bundle key.
 */
package com.jaltatia.webCollab.desktopSharing.loader.util;

import java.awt.Dimension;
import java.awt.Font;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public final class MessageHelper {


    public static void showErrorDialog(JFrame parent, String message, Throwable e) {

        JTextArea textArea = new JTextArea();
        textArea.setFont(new Font("Sans-Serif", Font.PLAIN, 10));
        textArea.setEditable(false);

        // With no exception the text area stays empty and nothing is logged; otherwise the trace
        // is both shown in the dialog and written to VLog.
        if (e != null) {
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            VLog.error(e);

            textArea.setText(writer.toString());
        }

        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setPreferredSize(new Dimension(500, 150));


        Object[] showItems = {
                new JLabel(message),
                scrollPane
        };

        // showMessageDialog blocks the calling thread until the user closes the dialog.
        JOptionPane.showMessageDialog(parent, showItems, I18NUtil.getMessage("error.title"), JOptionPane.ERROR_MESSAGE);
    }



}
