/*
 * Computes the Modbus CRC-16 (reflected polynomial 0xA001, start value 0xFFFF) over a byte range.
 * update recomputes from scratch on every call, so it is not incremental, and CRC2 returns the
 * result low byte first, the order Modbus frames append it in.
 */
package modbus.serial;

public class CRC16 {
	private short value;
	private static final short generator = (short) 0xA001;
	 short register = (short) 0;
	
	public CRC16 ()
	{
		super ();
	
		value = (short) 0xFFFF;
	}
	
	public long getValue ()
	{
		return value;
	}
	
	public short getCRC ()
	{
		return value;
	}
	
	public void reset ()
	{
		value = (short) 0xFFFF;
	}
	
	public void update (byte[] data, int end, int start)
	{
		 register = (short) 0xFFFF;
		
		// Covers data[start] through data[end-1], so end is exclusive.
		for (int i = start; i <= end - 1; i++){
		
                    short aux = data[i];
                    aux &= 0xFF;
			
			register ^= aux;
			
			for (int j = 0; j < 8; j++){
				
				// register is a signed short, so an odd negative value gives -1 here, and the mask
				// after the shift clears the sign bit that >> copies, making it a logical shift.
				int shiftBit = register % 2;
				register >>= 1;
				 register &= 0x7FFF;
				
				if ((shiftBit == 1) || (shiftBit == -1)){
					register ^= generator;
				}
				
			}
		}
		value = register;
	}
	
	public byte[] CRC2 ()
	{
		byte [] CRC = new byte [2];
	
		CRC[0] = (byte) (0xFF & value);
	    CRC[1] = (byte) ((0xFF00 & value) >> 8) ;
		
		return CRC;
	}
	
}
