/*
 * Builds a fixed-size Swing window with one tab per given pipe, in-pipes first and then out-pipes,
 * each tab titled with the pipe specification's logical name. Each tab holds a text field and a
 * button. Pressing the button parses the field and passes a non-negative number to that pipe's
 * setNextSimulatedError, which arms a failure that many operations ahead; 0 turns the simulation
 * off. The constructor makes the window visible at its end, so creating the object is enough to
 * show it.
 */
package com.alvozo.jdd.usb.connection;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Simple GUI to choose an USB Pipe, a Read/Write Operation and a offset when an error must be thrown.
 */
class UsbErrorSimulatorGUI extends JFrame {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor to create the GUI for simulate interrupts in USB Data Stream.
     *
     * @param inPipes
     *            The list of pipes which can read data.
     * @param outPipes
     *            The list of pipes which can write data.
     */
    UsbErrorSimulatorGUI(List<UsbInPipe> inPipes, List<UsbOutPipe> outPipes) {
        setResizable(false);
        setTitle("USB Error Simulator");
        final JTabbedPane tabbedPane = new JTabbedPane(SwingConstants.TOP);

        getContentPane().add(tabbedPane, BorderLayout.CENTER);

        // The anonymous listener captures the final loop variable and its own text field, so each
        // button acts only on its own tab's pipe.
        for (final UsbInPipe inPipe : inPipes) {
            final JPanel panel = new JPanel();
            panel.setLayout(new GridLayout(1, 2));
            final JTextField tfd = new JTextField("0");
            tfd.setHorizontalAlignment(SwingConstants.CENTER);
            panel.add(tfd);
            final JButton btn = new JButton("enable error");
            btn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    String text = tfd.getText();
                    int val = 0;
                    try {
                        // Text that does not parse falls back to 0, which switches the pipe's
                        // simulation off rather than arming it. For example, "abc" becomes
                        // setNextSimulatedError(0).
                        val = Integer.parseInt(text);
                    } catch (NumberFormatException ex) {
                        val = 0;
                    }
                    // A negative number is never sent to the pipe, so the pipe keeps its current
                    // setting; only the field is reset to "0".
                    if (val >= 0) {
                        inPipe.setNextSimulatedError(val);
                    } else {
                        tfd.setText("0");
                    }
                }
            });
            panel.add(btn);
            tabbedPane.addTab(inPipe.getSpecification().getLogicalName(), panel);
        }

        // This loop repeats the in-pipe tab setup for output pipes, so their tabs follow all
        // in-pipe tabs.
        for (final UsbOutPipe outPipe : outPipes) {
            final JPanel panel = new JPanel();
            panel.setLayout(new GridLayout(1, 2));
            final JTextField tfd = new JTextField("0");
            tfd.setHorizontalAlignment(SwingConstants.CENTER);
            panel.add(tfd);
            final JButton btn = new JButton("enable error");
            btn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    String text = tfd.getText();
                    int val = 0;
                    try {
                        val = Integer.parseInt(text);
                    } catch (NumberFormatException ex) {
                        val = 0;
                    }
                    if (val >= 0) {
                        outPipe.setNextSimulatedError(val);
                    } else {
                        tfd.setText("0");
                    }
                }
            });
            panel.add(btn);
            tabbedPane.addTab(outPipe.getSpecification().getLogicalName(), panel);
        }

        // layout
        this.setSize(new Dimension(500, 200));
        this.setPreferredSize(new Dimension(500, 200));

        // show window
        this.setVisible(true);
    }
}
