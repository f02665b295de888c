/*
 * Swing window that shows the update's progress and acts as the Updater's listener. The
 * constructor creates the Updater, registers itself and builds the layout. Status text sits on
 * top, an indeterminate progress bar and scrolling text fill the centre, and a hidden exit button
 * sits at the bottom. Callbacks from the Updater change what is shown: an error hides the bar and
 * offers the exit button. When the update ends, the button is rebound to launch the client before
 * exiting.
 */
package ru.caldelia.client.update;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class UpdateFrame extends JFrame implements UpdateListener {
	private JProgressBar progressBar;
	private JTextArea progressText;
	private JScrollPane progressTextScrollPane;
	private JPanel progressPanel;
	private JTextArea info;
	private JButton exitButton;
	private Updater updater;

	private JPanel panel;
	
	public UpdateFrame() {
		updater = new Updater();
		updater.addUpdateListener(this);
		
		setSize(520, 200);
		setResizable(false);
		
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setLayout(new BorderLayout());
		
		Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension thisDim = getSize();
		// Centres the window: on a 1920x1080 screen the 520x200 frame lands at x=700, y=440.
		setBounds(new Rectangle(
				(int)((screenDim.getWidth()  - thisDim.getWidth())  / 2.0),
				(int)((screenDim.getHeight() - thisDim.getHeight()) / 2.0),
				(int)thisDim.getWidth(),
				(int)thisDim.getHeight()
				));
		
		// Create panel
		panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		add(panel, BorderLayout.CENTER);
		
		// Create buttons panel
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		
		// Exit button
		exitButton = new JButton();
		exitButton.setPreferredSize(new Dimension(90, 30));
		exitButton.setFocusPainted(false);
		exitButton.setVisible(false);
		// Field initializers run before the constructor body, so failExitButtonListener is already
		// set here even though it is declared further down.
		exitButton.addActionListener(failExitButtonListener);
		buttonPanel.add(exitButton);
		
		panel.add(buttonPanel, BorderLayout.SOUTH);
		
		// Info text 
		info = new JTextArea();
		info.setBackground(getBackground());
		info.setEditable(false);
		info.setLineWrap(true);
		panel.add(info, BorderLayout.NORTH);
		
		// Progress panel
		progressPanel = new JPanel();
		progressPanel.setLayout(new BorderLayout());
		
		// Progress bar
		progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		progressBar.setVisible(false);
		progressPanel.add(progressBar, BorderLayout.NORTH);
		
		// Progress text
		progressText = new JTextArea();
		progressText.setBackground(getBackground());
		progressText.setEditable(false);
		progressText.setLineWrap(true);
		progressText.setWrapStyleWord(true);
		progressTextScrollPane = new JScrollPane(progressText);
		progressTextScrollPane.setBorder(BorderFactory.createEmptyBorder());
		progressPanel.add(progressTextScrollPane, BorderLayout.CENTER);
		
		panel.add(progressPanel, BorderLayout.CENTER);
	}
	
	public void setInfo(String info) {
		this.info.setText(info);
	}
	
	public void startUpdate() {
		updater.start();
		
		progressBar.setVisible(true);
	}

	@Override
	public void updateOperationChanged(String operationName) {
		setInfo(operationName);
	}
	
	@Override
	public void updateErrorOccurred(String errorInfo) {
		// Main also calls this directly when strings fail to load, so the title and button text
		// can come out as "???".
		progressBar.setVisible(false);
		
		// Show error
		setTitle(Localization.get().getStr("AutoUpdate.Error.Title"));
		
		if (!exitButton.isVisible())
			exitButton.setVisible(true);
		exitButton.setText(Localization.get().getStr("AutoUpdate.ExitButton"));
		
		setInfo(errorInfo);
		repaint();
	}
	
	@Override
	public void updateEnded() {
		progressBar.setVisible(false);
		
		setInfo(Localization.get().getStr("AutoUpdate.State.Ready"));
		
		if (!exitButton.isVisible())
			exitButton.setVisible(true);
		exitButton.setText(Localization.get().getStr("AutoUpdate.ExitButton"));
		// The plain-exit listener is removed first, so a click takes only the client path. If
		// launching fails, the error is shown and the window stays open. The button keeps this
		// listener, so another click tries again.
		exitButton.removeActionListener(failExitButtonListener);
		exitButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					updater.runClient();
				} catch (UpdateException ex) {
					updateErrorOccurred(ex.getInfo());
					return;
				}
				Main.exit();
			}
		});
	}
	
	/**
	 * Bound until the update ends: a click only closes the log and exits.
	 */
	private ActionListener failExitButtonListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			Main.exit();
		}};
}
