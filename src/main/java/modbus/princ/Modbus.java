/*
 * Entry point that creates the ModBusUI window and makes it visible.
 */
package modbus.princ;

import modbus.UI.ModBusUI;
import modbus.serial.Serial_Port;

public class Modbus extends Serial_Port {
   
	public static void main(String[] args) {
               ModBusUI screen = new ModBusUI();
                screen.setVisible(true);
	}

}
