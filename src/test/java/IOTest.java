/*
 * Builds JIOPanel, JMosfetPanel and JRelaisPanel directly on a DeviceManager over NetIO and checks
 * each control against the board's arrays. Each widget change runs on the EDT through
 * invokeAndWait and the board value is asserted straight after, so each panel has written to the
 * board by the time its handler returns.
 */
import static org.junit.Assert.assertEquals;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.junit.BeforeClass;
import org.junit.Test;

/** The IO tab's I/O ports, PWM outputs and relais against the board. */
public class IOTest {
	static UniversalInterfaceStub board;
	static DeviceManager devman;

	@BeforeClass
	public static void connect() throws Exception {
		board = Board.start();
		devman = Board.devman();
	}

	@Test
	public void ioPortModesDigitalOutputDacAndAdc() throws Exception {
		// With HAS_ADC | HAS_DAC, port 0 offers four modes; a port built with no flags offers
		// three, lacking Analog Output.
		JIOPanel port = new JIOPanel(devman, 0, JIOPanel.HAS_ADC | JIOPanel.HAS_DAC);
		JComboBox<?> mode = Board.find(port, JComboBox.class, null);
		assertEquals(4, mode.getItemCount());
		Board.edt(() -> mode.setSelectedItem("Input with Pullup"));
		// Each mode choice writes its own mode code, 0x03 here and 0x20 for Digital Output below,
		// and the pulled-up input reads high.
		assertEquals(0x03, board.io_mode[0]);
		Board.find(port, JLabel.class, "high");

		Board.edt(() -> mode.setSelectedItem("Digital Output"));
		assertEquals(0x20, board.io_mode[0]);
		JToggleButton output = Board.find(port, JToggleButton.class, null);
		Board.edt(output::doClick);
		assertEquals(1, board.io_level[0]);
		assertEquals("High", output.getText());
		// read back without a click, as after a reconnect
		assertEquals("High", Board.find(new JIOPanel(devman, 0, JIOPanel.HAS_ADC | JIOPanel.HAS_DAC), JToggleButton.class, null).getText());

		// Slider value 50 reaches the board as DAC value 2047; Update then reads the port back and
		// shows 0.50V.
		Board.edt(() -> mode.setSelectedItem("Analog Output"));
		JSlider dac = Board.find(port, JSlider.class, null);
		Board.edt(() -> dac.setValue(50));
		assertEquals(2047, board.dac[0]);
		Board.edt(() -> Board.find(port, AbstractButton.class, "Update").doClick());
		Board.find(port, JLabel.class, "0.50V");

		// a port without a DAC offers no Analog Output
		assertEquals(3, Board.find(new JIOPanel(devman, 2, 0), JComboBox.class, null).getItemCount());
	}

	@Test
	public void pwmSliderSetsTheDuty() throws Exception {
		// PWM output 1; slider value 128 is sent unchanged and the field shows it as 50%.
		JMosfetPanel pwm = new JMosfetPanel(devman, 1);
		Board.edt(() -> Board.find(pwm, JSlider.class, null).setValue(128));
		assertEquals(128, board.pwm[1]);
		assertEquals("50%", Board.find(pwm, JTextField.class, null).getText());
	}

	@Test
	public void relaisToggleIsReadBackFromTheBoard() throws Exception {
		// Relais 1 starts off; a click switches it on the board and the button text follows the
		// board's state.
		JRelaisPanel relais = new JRelaisPanel(devman, 1);
		JToggleButton button = Board.find(relais, JToggleButton.class, null);
		assertEquals("Off", button.getText());
		Board.edt(button::doClick);
		assertEquals(1, board.relais[1]);
		assertEquals("On", button.getText());
		// a relais the board does not have
		assertEquals("Timeout", Board.find(new JRelaisPanel(devman, 5), JToggleButton.class, null).getText());
	}
}
