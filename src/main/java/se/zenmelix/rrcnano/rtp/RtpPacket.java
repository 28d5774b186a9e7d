/*
 * Pairs a copy of an RTP attribute set with a copy of its payload bytes; getData returns null
 * until Init has run.
 */
package se.zenmelix.rrcnano.rtp;

import java.util.Arrays;

public class RtpPacket {

    private RtpDataAttributes rtpDataAttributes = new RtpDataAttributes();
	private byte[] dataBuffer;

	public void Init(RtpDataAttributes rtpDataAttribs, byte[] data)
	{
		rtpDataAttributes = new RtpDataAttributes(rtpDataAttribs);
		dataBuffer = Arrays.copyOf(data, data.length);
	}

	public RtpDataAttributes getAttribs() { return rtpDataAttributes; }

	public byte[] getData() 
	{
		return dataBuffer;
	}

}
