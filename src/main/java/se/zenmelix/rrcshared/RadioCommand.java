package se.zenmelix.rrcshared;

public interface RadioCommand
{
	// Encode command to binary message
	public byte[] encode( String command, String parameters );
	
	// Extract command from message at position
	public String decodeCommand( byte[] cmdBuffer );
	/**
	 * The pos overloads start decoding at the given offset in the buffer.
	 */
	public String decodeCommand( byte[] cmdBuffer, int pos );
	
	// Extract parameters from message at position
	public String decodeParameters( byte[] cmdBuffer );
	public String decodeParameters( byte[] cmdBuffer, int pos );
}
