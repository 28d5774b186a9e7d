/*
 * Streams two-way G.711 A-law audio with one remote peer over UDP, in RTP-style datagrams of 320
 * samples at 8 kHz. run does all the work on one thread: it opens the speaker, mic and socket,
 * then loops until _run is cleared. While speaking, the loop reads the mic and sends each frame.
 * Otherwise it sends occasional packets and feeds received datagrams through a BufferHandler
 * jitter buffer to the speaker. Send, Listen, mute, unmute and Stop are called from other threads
 * and steer the loop only through its flags and the audio devices.
 */
package se.zenmelix.rrcnano;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.rtp.AudioCodec;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import se.zenmelix.rrcnano.rtp.RtpPacket;
import se.zenmelix.rrcshared.Global;

/**
 *  Process for receiving and transmitting audio
 */
class AudioProcess implements Runnable
{
    /**
     * 320 samples at 8000 Hz are 40 ms of audio. At one A-law byte per sample, the payload is 320
     * bytes.
     */
    static final int NUM_SAMPLES	= 320;

    private static final int SAMPLE_RATE	= 8000;
    private static final int SAMPLE_INTERVAL = 40;

    private static final int RTP_HDR_SIZE	= 12;
    private static final int MB_HDR_SIZE	= 4;
    /**
     * 4 + 12 + 320 = 336 bytes, used as the send length, the receive length and the socket receive
     * buffer size.
     */
    private static final int NUM_RTP_BYTES	= MB_HDR_SIZE + RTP_HDR_SIZE + NUM_SAMPLES;

    /**
     * One of these two values goes into byte 13 of every outgoing packet, chosen by whether the
     * mic is being sent.
     */
    private static final byte PTT_ON	= (byte)0x82;
    private static final byte PTT_OFF	= (byte)0x80;

    /**
     * The socket read timeout also bounds how long the loop takes to notice Stop while listening.
     */
    private static final int _sock_read_timeout = 200;	// Milliseconds to wait for RTP packet
    // Number of consecutive receive failures before giving up
    private static final int _sock_rtp_loss_timeout = _sock_read_timeout + (_sock_read_timeout >> 1);

    private DatagramSocket 	_sock;
    private int				_audioPort = 0;
    private int				_jittersize = 7;
    private int				_jitterdelay = 5;
    private AudioTrack		_speaker = null;
    private AudioRecord		_mic = null;
    /**
     * Volatile so that Stop, called on another thread, is seen by the loop's while check.
     */
    private volatile boolean _run = true;
    /**
     * _speak selects send or receive mode. _startPlaying asks the receive branch to restart the
     * speaker. _listenNow forces one packet out on the next pass.
     */
    private boolean			_speak = false;
    private boolean			_startPlaying = false;
    private boolean			_listenNow = false;

    private volatile boolean	_mute = false;

    private InetAddress		_theirAddress;
    private RtpPacket _packet;

    /**
     * If adr cannot be resolved, _theirAddress stays null and every later send fails and is only
     * logged. jittersize is the jitter queue limit, and jitterdelay is how many packets it holds
     * back before output starts.
     */
    public AudioProcess(final String adr, final int audio_port, int jittersize, int jitterdelay)
    {
        super();

        _jittersize = jittersize;
        _jitterdelay = jitterdelay;

        Log.d(this.getClass().getSimpleName(), "ADR=" + adr);
        try {
            this._theirAddress = InetAddress.getByName(adr);
        } catch (UnknownHostException e) {
            Log.d(this.getClass().getSimpleName(), "UnknownHostException: " + e.getMessage());
        }

        this._audioPort = audio_port;

        this._run = true;
    }

    // Transmit and receive audio
    @Override
    public void run()
    {
        // The monitor is held for the whole session, so a second run on the same object waits
        // until the first ends. The control methods are not synchronized and act while the loop
        // runs.
        synchronized( this )
        {
            Log.i(this.getClass().getSimpleName(), "Starting");

            this._run = true;
            this._speak = false;
            this._startPlaying = false;
            this._listenNow = false;

            // The local IP string is converted to an int and back to an InetAddress, so the socket
            // binds only to that interface.
            InetAddress localAddress = se.zenmelix.rrcshared.IP.IntToInetAddress(se.zenmelix.rrcshared.IP.IpStringToInt(
                    se.zenmelix.rrcshared.IP.GetLocalIpAddress()));

            // JitterBuffer
            BufferHandler jbh = new BufferHandler(_jittersize, _jitterdelay);	// Jitterbuffer

            Log.i(this.getClass().getSimpleName(), "Init Speaker: ");
            try
            {
                int audio_source_buffersize = AudioTrack.getMinBufferSize(SAMPLE_RATE,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);

                // When Global.is_use_bt() is true, playback goes to the voice-call stream;
                // otherwise it goes to the music stream.
                int stream = Global.is_use_bt() ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
                // The track buffer is twice the platform minimum for 8 kHz mono 16-bit output.
                this._speaker = new AudioTrack(stream,
                        SAMPLE_RATE,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        audio_source_buffersize * 2,
                        AudioTrack.MODE_STREAM);

                this._speaker.setPlaybackRate(SAMPLE_RATE);
            }
            catch(Exception e)
            {
                Log.e(this.getClass().getSimpleName(), "Speaker: "+e.getMessage());
                if( this._speaker != null )
                {
                    this._speaker.release();
                    this._speaker = null;
                }
                // Returning here ends run before the mic or socket exists, so only the speaker
                // needs releasing.
                return;
            }
            Log.i(this.getClass().getSimpleName(), "Init Mic");
            try
            {
                int cap_size = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                                         AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

                // The recorder is created but not started; startRecording happens in Send.
                _mic = new AudioRecord(MediaRecorder.AudioSource.MIC,
                                SAMPLE_RATE,
                                AudioFormat.CHANNEL_IN_MONO,
                                AudioFormat.ENCODING_PCM_16BIT, cap_size * 2);
            }
            catch(Exception e)
            {
                _speaker.stop();
                if( this._speaker != null )
                {
                    this._speaker.release();
                    this._speaker = null;
                }
                if( this._mic != null )
                {
                    this._mic.release();
                    this._mic = null;
                }
                Log.e(this.getClass().getSimpleName(), "Mic: "+e.getMessage());
                return;
            }

            // One array serves as both the outgoing frame and the receive buffer. A received
            // datagram overwrites it, so the header is rewritten before every send.
            byte[] rtpa = new byte[NUM_RTP_BYTES];				// RTP Audio

            final short[] samples = new short[NUM_SAMPLES];	// Audio sample source
            final short[] silence = new short[NUM_SAMPLES];

            // Prepare silence
            for (int i = 0; i < silence.length; i++)
            {
                silence[i] = 0;
            }

            Log.i("AUDIO", "Init Socket");
            try
            {
                if( this._sock != null )
                    this._sock.disconnect();

                this._sock = new DatagramSocket(this._audioPort, localAddress);
                this._sock.setReuseAddress(true);
                this._sock.setReceiveBufferSize(NUM_RTP_BYTES);
                // With a 200 ms read timeout, receive returns regularly even when no audio
                // arrives, which lets the loop count losses and see _run.
                this._sock.setSoTimeout(_sock_read_timeout);
            }
            catch (Exception e)
            {
                this._speaker.stop();
                this._speaker.release();
                this._speaker = null;
                this._mic.stop();
                this._mic.release();
                this._mic = null;
                Log.e(this.getClass().getSimpleName(), "SOCKET: "+e.getMessage());
                return;
            }

            try
            {
                Log.d(this.getClass().getSimpleName(),
                        localAddress.getHostAddress() +
                        ':' +
                        this._audioPort);
            }
            catch (Exception e)
            {
            }

            // This starts in receive mode. The first pass sends one packet at once, and the first
            // receive pass starts the speaker.
            Listen();

            final ByteBuffer short_buf = ByteBuffer.allocate(2);
            short_buf.order(ByteOrder.BIG_ENDIAN);

            final ByteBuffer long_buf = ByteBuffer.allocate(8);
            long_buf.order(ByteOrder.BIG_ENDIAN);

            Log.i(this.getClass().getSimpleName(), "Running");

            short seq = 0;
            int num_audio_read;
            int last_err = 0;
            // BufferHandler's queues are static, so packets left from an earlier session would
            // otherwise remain queued.
            jbh.releaseBuffers();

            while( this._run )
            {
                if( this._speak )
                {
                    // read blocks until 320 samples are captured, about 40 ms, which paces the
                    // loop while sending.
                    num_audio_read = this._mic.read(samples, 0, NUM_SAMPLES);

                    if( num_audio_read >= NUM_SAMPLES )
                    {
                        // Compresses audio stream
                        g711.linear2alaw(samples, rtpa);
                    }
                    // Nothing is received while speaking. Clearing the jitter queues each pass
                    // makes playback after switching back start from fresh packets.
                    jbh.releaseBuffers();
                }
                else
                {
                    // The frame is treated as full so that a silent keep-alive can pass the send
                    // check below.
                    num_audio_read = NUM_SAMPLES;
                    g711.linear2alaw(silence, rtpa); // TX silence
                }

                // seq is a short, so after 32767 it becomes -32768. putShort writes the same two
                // bytes an unsigned counter would (0x8000), so the wire number runs 0..65535 and
                // then wraps to 0.
                seq++;
                // A packet goes out on every pass while speaking, once right after Listen, and
                // otherwise on every 25th pass. A short mic read sends nothing and leaves the
                // previous frame unsent.
                if( (num_audio_read >= NUM_SAMPLES) &&
                        ( this._speak ||
                                this._listenNow ||
                                ( (seq % 25) == 0) ) ) // keep-alive
                {
                    rtpa[0] = (byte) 0x80; // RTP version 2
                    rtpa[1] = (byte) AudioCodec.PCMA.type; // G711 A-Law

                    // Big-endian order puts the high byte of seq in byte 2, as RTP expects.
                    short_buf.putShort(seq);
                    short_buf.flip(); // Reset position for the next put
                    rtpa[2] = short_buf.get(0);
                    rtpa[3] = short_buf.get(1);

                    // Bytes 4-7 take the low four bytes of the clock in 8 kHz samples.
                    long_buf.putLong(System.currentTimeMillis() * (SAMPLE_RATE / 1000));
                    long_buf.flip(); // Reset position for the next put
                    // Indexes 4..7 of a big-endian long are its low four bytes. Example: 1000 ms
                    // gives 8000, which is 0x00001F40, so bytes 4..7 are 00 00 1F 40.
                    rtpa[4] = long_buf.get(4);
                    rtpa[5] = long_buf.get(5);
                    rtpa[6] = long_buf.get(6);
                    rtpa[7] = long_buf.get(7);

                    // Bytes 8..11 are the RTP SSRC field; this fixed value is sent on every
                    // packet.
                    rtpa[8] = 0x12;
                    rtpa[9] = 0x34;
                    rtpa[10] = 0x56;
                    rtpa[11] = 0x78;

                    // PTT flag
                    rtpa[12] = (byte) 0x00;
                    // This marks whether the frame carries mic audio or silence.
                    rtpa[13] = this._speak ? PTT_ON : PTT_OFF;

                    rtpa[14] = (byte) 0x40;
                    rtpa[15] = (byte) 0x01;

                    // The packet goes to the same port number on the peer that the local socket is
                    // bound to.
                    DatagramPacket pkt = new DatagramPacket(rtpa, NUM_RTP_BYTES, this._theirAddress, this._audioPort);
                    try
                    {
                        this._sock.send(pkt);
                    }
                    catch (Exception e)
                    {
                        // Also an address that could not be looked up (null) fails here.
                        Log.e(this.getClass().getSimpleName(), "Send failed");
                    }

                    // Cleared after a single send, so the forced packet after Listen goes out only
                    // once.
                    this._listenNow = false;
                }

                if( this._speak == false )
                {
                    // Receive packets
                    DatagramPacket dgp = new DatagramPacket(rtpa, NUM_RTP_BYTES);
                    try
                    {
                        // Blocks until a datagram arrives or the 200 ms timeout throws, and
                        // overwrites rtpa with the received bytes.
                        this._sock.receive(dgp);
                        last_err = 0;
                    }
                    catch (java.io.IOException e)
                    {
                        if (this._run)
                        {
                            // The post-increment ends the session on the 301st consecutive
                            // failure, because the limit is 200 + 100 = 300. When each failure is
                            // a timeout, that is about 60 s without data.
                            if (last_err++ >= _sock_rtp_loss_timeout)
                            {
                                // Give up
                                Log.e(this.getClass().getSimpleName(), "Giving up on waiting for RTP data");

                                this._run = false;
                            }
                        }
                    }

                    if( dgp.getData() == null )
                    {
                        Log.e(this.getClass().getSimpleName(), "Audio null package RX");
                    }
                    else
                    {
                        // On a timeout dgp still wraps rtpa with old contents: nothing new is fed.
                        this._packet = (last_err == 0) ? jbh.handleIncomingPackets(dgp.getData()) : null;
                    }

                    // A muted track is paused: a blocking write to it would wait until it plays.
                    if (this._mute)
                        continue;

                    // A null packet means the jitter buffer is still filling, was just emptied on
                    // overflow, dropped a duplicate, or rejected a short packet. Silence is
                    // written so the track keeps running. With jitterdelay 5, packets 1 to 5
                    // return null and packet 6 releases the oldest one, so each packet is then
                    // played about 5 × 40 ms = 200 ms late.
                    if (_packet != null)
                    {
                        // Decodes the packet's A-law bytes into 320 linear samples, which are
                        // written to the speaker.
                        g711.alaw2linear(_packet.getData(), samples);
                        this._speaker.write(samples, 0, NUM_SAMPLES);
                    }
                    else
                    {
                        int writereturn = this._speaker.write(silence, 0, NUM_SAMPLES);
                        // Only these two error codes are logged; any other return value from write
                        // is ignored.
                        switch (writereturn)
                        {
                            case AudioTrack.ERROR_INVALID_OPERATION: {
                                Log.e(this.getClass().getSimpleName(), "Speaker not properly initialized");
                                break;
                            }
                            case AudioTrack.ERROR_BAD_VALUE: {
                                Log.e(this.getClass().getSimpleName(), "Bad audio data");
                                break;
                            }
                        }
                    }

                    // play is called after a write, so the track already holds data when it
                    // starts.
                    if (this._startPlaying && AudioTrack.PLAYSTATE_PLAYING != this._speaker.getPlayState())
                    {
                        try
                        {
                            this._speaker.play();
                        }
                        catch (IllegalStateException e)
                        {
                            Log.e(getClass().getSimpleName(), "Speaker Play failed: " + e.getMessage());
                        }

                        // The flag is cleared even if play threw, so there is no retry until
                        // Listen sets it again.
                        this._startPlaying = false;
                    }
                }
            } // while(_run)

            Log.d(getClass().getSimpleName(), "Closing Audio Socket");
            // The socket is nulled so that a later run creates a fresh one.
            this._sock.disconnect();
            this._sock.close();
            this._sock = null;

            Log.d(getClass().getSimpleName(), "Releasing buffers");
            jbh.releaseBuffers();

            Log.d(getClass().getSimpleName(), "Stopping speaker");
            // flush discards audio that was queued but not yet played, before the track is stopped
            // and released.
            this._speaker.flush();
            this._speaker.stop();
            this._speaker.release();
            this._speaker = null;

            Log.d(getClass().getSimpleName(), "Stopping Mic");
            this._mic.stop();
            this._mic.release();
            this._mic = null;
        }
    }

    public void Stop()
    {
        Log.d(getClass().getSimpleName(), "Stop requested");
        // Returns at once without waiting. The loop ends at its next check, after the current
        // receive timeout or mic read, and then run releases the devices.
        this._run = false;
    }

    /**
     * Pausing and flushing the speaker drops received audio that is not yet played. Recording
     * starts before _speak is set, so the loop's first mic read finds a recording device.
     */
    public void Send()
    {
        if(this._speaker != null)
        {
            try
            {
                this._speaker.pause();
            }
            catch (IllegalStateException e)
            {
                Log.e(getClass().getSimpleName(), "Send: " + e.getMessage());
            }

            this._speaker.flush();	// Flush the buffers
        }

        if(this._mic != null)
        {
            this._mic.startRecording();
        }

        this._speak = true;
    }

    /**
     * Stops capture and sets the flags. The loop then sends one PTT-off packet right away and
     * resumes the speaker that Send paused.
     */
    public void Listen()
    {
        if(this._mic != null)
        {
            this._mic.stop();
        }

        this._startPlaying = true;
        this._speak = false;
        this._listenNow = true;
    }

    /**
     * Resumes speaker playback without changing any mode flags.
     */
    public void ReInit() {
        if(_speaker != null)
            _speaker.play();
    }

    /**
     * Pausing the track stops output, and the loop's _mute check skips writes so it does not block
     * on the paused track. Received packets still pass through the jitter buffer.
     */
    public void mute() {
        _mute = true;
        if(_speaker != null)
            _speaker.pause();
    }

    /**
     * Clears the flag so the loop writes again, and restarts the paused track.
     */
    public void unmute() {
        _mute = false;
        if(_speaker != null)
            _speaker.play();
    }

}
