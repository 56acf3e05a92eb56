/**
 * Base class for all packets.
 */

public abstract class Packet
{
    protected short checksum;
    protected byte[] data = null;
    protected int len; 

    public Packet(){
        // 0xFFFF stays as the checksum until a subclass parses a real one.
        checksum = (short)0xFFFF;
    }

    /**
     * Returns the checksum of the packet.
     * @return Checksum
     */
    public short getChecksum(){ return checksum; }

    /** 
     * Gets the length of the packet
     * @return Length
     */             
    public int getLength(){ return len; }
      
    /**
     * Returns the data of the packet.
     * @return Data
     */
    public byte[] getData(){return data;}
}
