import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.SoftBevelBorder;

/**
 * Dialog showing a waiting dialog.
 * The dialog contains a progress bar.
 */
public class WaitingDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	private JProgressBar progbar;
	
	/**
	 * The copy-on-write set lets listeners be added or removed while the waiting thread iterates
	 * it. A listener added twice is still called only once.
	 */
	private final Set<ThreadFinishListener> thread_listeners = new CopyOnWriteArraySet<ThreadFinishListener>();
	
	public WaitingDialog(Frame owner, int maxvalue, String message, boolean indeterminate) {
		// The dialog is modal, so setVisible(true) in runThread blocks the caller until dispose().
		super(owner, true);
		
		this.setResizable(false);
		this.setUndecorated(true);
		
		JPanel pane = new JPanel();
		pane.setBackground(Color.WHITE);
		pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));
		pane.setBorder(BorderFactory.createSoftBevelBorder(SoftBevelBorder.RAISED, Color.LIGHT_GRAY, Color.GRAY));
		
		JLabel progress_label = new JLabel(message);
		progbar = new JProgressBar(0, maxvalue);
		// An indeterminate bar shows no percentage text.
		progbar.setStringPainted(!indeterminate);
		progbar.setIndeterminate(indeterminate);
		progbar.setPreferredSize(new Dimension(200,25));
		
		pane.add(progress_label);
		pane.add(Box.createVerticalStrut(5));
		pane.add(progbar);
		this.add(pane);
		this.pack();
	}
	
	/**
	 * Centres the dialog on its owner on every pack. For example, an owner at x=100 with width 800
	 * and a dialog 200 wide gives x = 100 + 400 - 100 = 400.
	 */
	@Override
	public void pack() {
		super.pack();
		Rectangle bounds_parent = getParent().getBounds();
		Dimension size_self = this.getSize();
		this.setLocation( bounds_parent.x + bounds_parent.width / 2 - size_self.width / 2, bounds_parent.y + bounds_parent.height / 2 - size_self.height / 2);
	}
	
	/**
	 * Sets the progress of the progressbar to a specific value.
	 * @param progress
	 */
	public void setProgress(int progress) {
		// Values outside the bar's range are ignored rather than clamped.
		if (progress < progbar.getMinimum() || progress > progbar.getMaximum()) return;
		progbar.setValue(progress);
	}
	
	/**
	 * The dialog blocks until the thread finished.
	 * @param thread
	 */
	public void runThread(Thread thread) {
		// Only a thread that has not been started yet is accepted.
		if (thread.getState() != Thread.State.NEW) return;
		// The worker is started from a separate thread so setVisible(true) below can block while
		// it runs. The dialog then closes itself once the worker has ended.
		Thread waiting_thread = new Thread() {
			@Override
			public void run() {
				thread.start();
				try {
					thread.join();
				} catch (InterruptedException e) {}
				// Listeners run on this waiting thread before the dialog is disposed, and run even
				// if the join was interrupted.
				notifyThreadFinishListeners();
				dispose();
			}
		};
		// The waiting thread starts once the dialog has opened, so its dispose() cannot come first.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				waiting_thread.start();
			}
		});
		this.setVisible(true);
	}
	
	/**
	 * Adds a listener for the thread
	 * @param listener
	 */
	public final void addThreadFinishListener(ThreadFinishListener listener) {
		thread_listeners.add(listener);
	}
	
	/**
	 * Removes an existing thread finish listener
	 * @param listener
	 */
	public final void removeThreadFinishListener(ThreadFinishListener listener) {
		thread_listeners.remove(listener);
	}
	
	private final void notifyThreadFinishListeners() {
		for (ThreadFinishListener listener : thread_listeners) {
			listener.threadFinished();
		}
	}
}
