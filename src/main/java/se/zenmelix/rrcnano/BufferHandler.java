package se.zenmelix.rrcnano;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;

import se.zenmelix.rrcnano.rtp.RtpDataAttributes;
import se.zenmelix.rrcnano.rtp.RtpPacket;

/**
 * Reorders incoming RTP packets by sequence number and hands one out once more than _jitterdelay
 * are held.
 */
class BufferHandler
{
    private int _jitterdelay;
    private int _jittersize;

    /**
     * Also the window near zero treated as wrapped past 65535.
     */
    private static final int RTP_JITTERBUFSIZEMAX = 100;
    private static final int SAMPLE_RATE	= 8000;
    private static final int SAMPLE_INTERVAL = 40;

    private static final int NUM_SAMPLES	= SAMPLE_RATE * SAMPLE_INTERVAL / 1000;
    private static final int RTP_HDR_SIZE	= 12;

    // RTP packet receptacles.
    private static final Deque<RtpPacket> rtpRxFrame1 = new ArrayDeque<>(RTP_JITTERBUFSIZEMAX);
    private static final Deque<RtpPacket> rtpRxFrame2 = new ArrayDeque<>(RTP_JITTERBUFSIZEMAX);

    private static RtpDataAttributes rtpDataAttributes;

    private static boolean bQueue = true;

    static class PacketHeader
    {
        public short  bitfield1;
        public short  bitfield2;
        public int    seq;
        public long   ts;
        public long   ssrc;
    }

    private boolean populateHeader(final byte[] packet)
    {
        PacketHeader ph = new PacketHeader();

        // Requires at least 12 + 320 = 332 bytes; shorter packets are rejected.
        if (packet.length<NUM_SAMPLES + RTP_HDR_SIZE)
            return false;

        ByteBuffer rtppacket = ByteBuffer.wrap(packet);

        ph.bitfield1  = (short) (rtppacket.get(0) & 0xFF);
        ph.bitfield2  = (short) (rtppacket.get(1) & 0xFF);
        ph.seq        = rtppacket.getShort(2) & 0xFFFF;
        ph.ts         = rtppacket.getInt(4) & 0xFFFFFFFFL;
        ph.ssrc       = rtppacket.getInt(8) & 0xFFFFFFFFL;

        // Result goes to the static field that handleIncomingPackets reads right after this call.
        rtpDataAttributes = new RtpDataAttributes(
                RtpDataAttributes.getType(ph.bitfield2),
                RtpDataAttributes.getMarker(ph.bitfield2),
                ph.seq, ph.ts, packet.length - RTP_HDR_SIZE  );

        return true;
    }

    public BufferHandler(int jittersize, int jitterdelay)
    {
        _jitterdelay = jitterdelay;
        _jittersize = jittersize;
    }

    public RtpPacket handleIncomingPackets(final byte[] packet)
    {
        // If true use queue1 as "active" queue... else use queue2
        // Inital boolean to true for queue1
        Deque<RtpPacket> rtpRxFrameBufferIn;
        Deque<RtpPacket> rtpRxFrameBufferOut;

        if(bQueue) {
            rtpRxFrameBufferIn  = rtpRxFrame1;
            rtpRxFrameBufferOut = rtpRxFrame2;
        } else {
            rtpRxFrameBufferIn  = rtpRxFrame2;
            rtpRxFrameBufferOut = rtpRxFrame1;
        }
        // We've decided in which queue data should end up

        // Check if we still have room for our packets
        if (rtpRxFrameBufferIn.size() >= _jittersize) {
            Log.e(getClass().getSimpleName(),
                    "--- Buffer full, size=" +
                    Integer.toString(rtpRxFrameBufferIn.size()));

            releaseBuffers();
            return null;
        }

        // Let's create the rtp "header" and fill it with values retrived from packet.
        if (!populateHeader(packet))
        {
            Log.e(getClass().getSimpleName(), "BufferHandler: Invalid header");
            return null;
        }

        // Each call rebuilds the sorted order into the other queue, then swaps roles; the old
        // queue keeps its stale copy until it is cleared.
        rtpRxFrameBufferOut.clear();

        boolean bIsInserted = false;
        boolean bOverflow = false;
        int pst = -1;

        for (RtpPacket rp: rtpRxFrameBufferIn)
        {
            int sqn = rtpDataAttributes.getSequenceNumber();
            int rsqn = rp.getAttribs().getSequenceNumber();

            // Exact duplicates are dropped
            if (sqn == rsqn) {
                return null;
            }

            // Once a lower number follows a higher one, or a buffered number exceeds the new one,
            // wrap is assumed for the rest of the pass.
            if (!bOverflow && ((pst > rsqn) || (rsqn > sqn)))
                bOverflow = true;

            // handle sequence number wrap-around
            if (bOverflow) {
                // A number below 100 counts as past the 65535 wrap when the other one lies in the
                // last 100 before it, so 3 becomes 65539 and sorts after 65530; 99 stays before 101.
                if (sqn < RTP_JITTERBUFSIZEMAX && rsqn >= (1 << 16) - RTP_JITTERBUFSIZEMAX)
                    sqn += 1 << 16;
                if (rsqn < RTP_JITTERBUFSIZEMAX && sqn >= (1 << 16) - RTP_JITTERBUFSIZEMAX)
                    rsqn += 1 << 16;
            }

            if (!bIsInserted) {
                if (sqn < rsqn) { // insert before
                    RtpPacket newPacket = new RtpPacket();
                    newPacket.Init(rtpDataAttributes, packet);


                    rtpRxFrameBufferOut.add(newPacket);
                    bIsInserted = true;
                }
            }
            rtpRxFrameBufferOut.add(rp);
            pst = rp.getAttribs().getSequenceNumber();
        } // finished going thru queue

        if (!bIsInserted) {    // insert at the end
            RtpPacket newPacket = new RtpPacket();
            newPacket.Init(rtpDataAttributes, packet);

            rtpRxFrameBufferOut.add(newPacket);
        }

        // Rotate the IN and OUT
        bQueue = !bQueue;

        // Hand out the oldest packet once the buffer exceeds the jitter delay
        if (rtpRxFrameBufferOut.size() > _jitterdelay)
        {
            // Returns the lowest sequence number; the queue stays at the delay size after that,
            // bounded by _jittersize.
            return rtpRxFrameBufferOut.poll();
        }
        else
            return null;
    }

    public void releaseBuffers() {

        if(!(rtpRxFrame1.isEmpty()))
            rtpRxFrame1.clear();

        if (!(rtpRxFrame2.isEmpty()))
            rtpRxFrame2.clear();
    }
}
