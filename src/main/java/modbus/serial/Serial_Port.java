/*
 * Declares a class with no fields, methods or constructors.
 */
package modbus.serial;

public class Serial_Port {

}
