/*
 * Holds the RTP fields of one packet (payload type, marker, timestamp, sequence number and length)
 * in an immutable object. It also decodes the header byte that carries the marker bit and the
 * 7-bit payload type. Constructors take defaults, copy another instance or take explicit values,
 * and the static helpers read a raw header byte.
 */
package se.zenmelix.rrcnano.rtp;

public class RtpDataAttributes {

    public enum PayloadType
    {
        PAYLOAD_AUDIO_ALAW  (8),
        PAYLOAD_MB100       (100),
        PAYLOAD_MB101       (101),
        PAYLOAD_MB102       (102);

        private final short value;
        PayloadType(int value)
        {
            this.value = (short)value;
        }
    }

    /**
     * The marker is the top bit and the payload type the low seven bits of the same header byte.
     */
    private static final short RTP_MARKER           = 0x80;
    private static final short RTP_PAYLOAD_MASK     = 0x7F;

    private final PayloadType   chPayload;
    private final boolean       bMarker;
    private final long           nTimestamp;
    private final int          nSequenceNumber;
    private final int           nLength;

    public RtpDataAttributes()
    {
        chPayload           = PayloadType.PAYLOAD_AUDIO_ALAW;
        bMarker             = false;
        nTimestamp          = 0;
        // Sequence number -1 and timestamp 0 are what both constructors that do not take those
        // values store.
        nSequenceNumber     = -1;
        nLength             = 0;
    }

    public RtpDataAttributes(RtpDataAttributes rtpDataAttribs)
    {
        this.chPayload          = rtpDataAttribs.chPayload;
        this.bMarker            = rtpDataAttribs.bMarker;
        this.nTimestamp         = rtpDataAttribs.nTimestamp;
        this.nSequenceNumber    = rtpDataAttribs.nSequenceNumber;
        this.nLength            = rtpDataAttribs.nLength;
    }

    public RtpDataAttributes(PayloadType chPayload, boolean bMarker, int nLength)
    {
        this.chPayload          = chPayload;
        this.bMarker            = bMarker;
        this.nTimestamp         = 0;
        this.nSequenceNumber    = -1;
        this.nLength            = nLength;
    }

    public RtpDataAttributes(PayloadType chPayload, boolean bMarker, int sequenceNumber, long timestamp, int nLength)
    {
        this.chPayload          = chPayload;
        this.bMarker            = bMarker;
        this.nTimestamp         = timestamp;
        this.nSequenceNumber    = sequenceNumber;
        this.nLength            = nLength;
    }

    public int getSequenceNumber() { return nSequenceNumber; }

    /**
     * Masks off the marker bit before comparing, so 0x88 and 0x08 both give PAYLOAD_AUDIO_ALAW,
     * and a sign-extended (short)0xFFE4 still masks to 100, giving PAYLOAD_MB100. Any type not
     * listed falls back to PAYLOAD_AUDIO_ALAW.
     */
    public static PayloadType getType(short chPayloadType)
    {
        short chType = (short) (chPayloadType & RTP_PAYLOAD_MASK);

        if (chType == PayloadType.PAYLOAD_AUDIO_ALAW.value)
            return PayloadType.PAYLOAD_AUDIO_ALAW;
        else if (chType == PayloadType.PAYLOAD_MB100.value)
            return PayloadType.PAYLOAD_MB100;
        else if (chType == PayloadType.PAYLOAD_MB101.value)
            return PayloadType.PAYLOAD_MB101;
        else if (chType == PayloadType.PAYLOAD_MB102.value)
            return PayloadType.PAYLOAD_MB102;

        return PayloadType.PAYLOAD_AUDIO_ALAW;
    }

    /**
     * True when bit 0x80 is set, so 0xE4 gives true and 0x64 gives false.
     */
    public static boolean getMarker(short chPayloadType)
    {
        return (chPayloadType & RTP_MARKER) != 0;
    }

}
