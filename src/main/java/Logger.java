import java.awt.Dimension;
import java.awt.Font;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

/**
 * Single log window, created hidden. Each line goes to the text area while enabled, and always
 * goes to standard output.
 */
public class Logger extends JFrame {

	private static Logger instance = null;

	private JTextArea log = new JTextArea("");
	private boolean enabled;
	private boolean autoscroll;

	static final long serialVersionUID = 1L;

	private Logger() {
		super("Log");
		log.setFont(new Font("Lucida Console", Font.PLAIN, 12));
		log.setEditable(false);
		this.add(new JScrollPane(log, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER));
		this.setVisible(false);
		enabled = true;
		autoscroll = true;
		
		this.setMinimumSize(new Dimension(1024,128));
	}
	/**
	 * Get the current instance of the logger. The class is a singleton.
	 * @return The current instance of the logger
	 */
	public static Logger getInstance() {
		if (instance == null) {
			instance = new Logger();
		}
		return instance;
	}

	/**
	 * Enables / Disables the logging to the document.
	 * @param state Enable ? true : false
	 */
	public void setLoggingEnabled(boolean state) {
		enabled = state;
	}

	/**
	 * Displays the window when true, hides when false.
	 * @param state
	 */
	public void setVisiblity(boolean state) {
		this.setVisible(state);
	}

	/**
	 * Appends a timestamped string to the logging document with a line break (LF)
	 * @param line The string to append
	 */
	public void println(String line) {
		// The timestamp uses the format yyyy/MM/dd HH:mm:ss and is separated from the text by a
		// tab. It is added even when window logging is off, since standard output still receives
		// the line.
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date date = new Date();
		line = dateFormat.format(date) + "\t" + line;
		if (enabled) {
			log.append(line + '\n');
			if (autoscroll) {
				// Moving the caret to the end scrolls the area to the newest line.
				log.setCaretPosition( log.getDocument().getLength() );
			}
		}
		System.out.println(line);
	}

	/**
	 * Appends a line break to the logging document
	 */
	public void lineBreak() {
		if (enabled) {
			log.append("\n");
		}
		System.out.println();
	}

	/**
	 * Clears the screen - not the storage.
	 */
	public void clear() {
		log.setText("");
	}

	/**
	 * Sets the autoscroll of the text area
	 */
	public void setAutoScrollEnabled(boolean state) {
		autoscroll = state;
	}

	/**
	 * Saves the log to a file
	 * @param path Path to save at or name. If null, nothing happens.
	 * @return False if the file was saved, true otherwise.
	 */
	public boolean saveLog(String path) {
		if (path == null) return true;
		try {
			// The file is overwritten and holds only the text on screen, so lines removed by
			// clear() are not saved.
			FileWriter file = new FileWriter(path, false);
			file.write(log.getText());
			file.close();
			return false;
		}
		catch (Exception e) { return true; }
	}
}
