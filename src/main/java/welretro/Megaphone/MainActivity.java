/*
 * Plays microphone input straight back out through the speaker as a live megaphone, on a
 * background thread that the activity starts and stops from an image button. The WorkThread opens
 * a 44.1 kHz mono 16-bit recorder and player, then copies each buffer it reads to the player until
 * its stop flag is set. The UI thread sets that flag and joins the thread before dropping its
 * reference. A second button switches input to a Bluetooth SCO microphone through the thread's
 * AudioManager, but only while a thread exists. Stopping, or finishing the activity, turns
 * Bluetooth input off first.
 */
package welretro.Megaphone;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

public class MainActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Null means the megaphone is off; it is only read and written on the UI thread, including by
	 * the start-failure callback.
	 */
	private WorkThread m_cThread = null;
	private ImageButton m_btnOnOff = null;
	private ImageButton m_btnBTOnOff = null;
	
	private class WorkThread extends Thread 
	{
		/**
		 * Volatile so the copy loop, which reads it without locking, sees the stop set from the UI
		 * thread.
		 */
		private volatile boolean m_bStop = false;
		private AudioManager m_cAudioMan = null;
		/**
		 * Records whether this thread turned SCO on, so each on or off call takes effect only
		 * once.
		 */
		private boolean m_bBTMicrophone = false;
		
		public WorkThread() 
		{
			m_cAudioMan = (AudioManager)getSystemService(AUDIO_SERVICE);
		}
		
		public synchronized void SetStop()
		{
			m_bStop = true;
		}
		
		public synchronized void TurnOnBluetoothMicrophone()
		{
			if (!m_bBTMicrophone)
			{
				m_cAudioMan.startBluetoothSco();
				m_cAudioMan.setBluetoothScoOn(true);
				m_bBTMicrophone = true;
			}
		}
		
		public synchronized void TurnOffBluetoothMicrophone()
		{
			if (m_bBTMicrophone)
			{
				m_cAudioMan.setBluetoothScoOn(false);
				m_cAudioMan.stopBluetoothSco();
				m_bBTMicrophone = false;
			}
		}
		
		public synchronized boolean IsBTMicrophoneOn()
		{
			return m_bBTMicrophone;
		}
		
		@Override
		public void run() 
		{
			final int nSampleRate = 44100;
			final int nBufferSize;
			AudioRecord cRecord = null;
			AudioTrack cTrack = null;
			final byte[] bArBuf;
			
			try
			{
				final int nBufSizeIn = AudioRecord.getMinBufferSize(nSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
				final int nBufSizeOut = AudioTrack.getMinBufferSize(nSampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
				// Uses the larger of the two minimums so one size is valid for the recorder, the
				// player and the copy buffer.
				nBufferSize = Math.max(nBufSizeIn, nBufSizeOut);
				cRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, nSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, nBufferSize);
				cTrack = new AudioTrack(AudioManager.STREAM_MUSIC, nSampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, nBufferSize, AudioTrack.MODE_STREAM);
				bArBuf = new byte[nBufferSize];
				cRecord.startRecording();
				cTrack.play();
			}
			catch (final Exception e)
			{
				e.printStackTrace();
				// Releases whichever object was built before the failure; the other is still null.
				if (cTrack != null) cTrack.release();
				if (cRecord != null) cRecord.release();
				// Clearing the reference on the UI thread lets the next On press start a new thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						// The check stops a failed thread from clearing a newer thread that has
						// already replaced it.
						if (m_cThread == WorkThread.this)
						{
							m_cThread = null;
							m_btnOnOff.setImageResource(R.drawable.megaphone_off);
						}
					}
				});
				return;
			}
			
			setPriority(Thread.MAX_PRIORITY);
			
			// pass the recorded audio straight to the output until stopped
			while (!m_bStop)
			{
				try
				{
					// Reads at most one buffer and writes only the count actually read; a failed
					// read or write is ignored and the loop retries.
					final int nRead = cRecord.read(bArBuf, 0, nBufferSize);
					cTrack.write(bArBuf, 0, nRead);
				}
				catch (final Exception e)
				{
				}
			}
	
			try
			{
				// Runs after the stop flag ends the loop, so the thread itself stops and frees
				// both audio objects.
				cRecord.stop();
				cTrack.stop();
				cRecord.release();
				cTrack.release();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        m_btnOnOff = findViewById(R.id.imageButtonOnOff);
        m_btnOnOff.setOnClickListener(this);
        m_btnBTOnOff = findViewById(R.id.imageButtonBtOnOff);
        m_btnBTOnOff.setOnClickListener(this);
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Cleans up only on a real exit: Bluetooth off, then stop and wait for the thread.
		if (this.isFinishing() && m_cThread != null)
		{
			m_cThread.TurnOffBluetoothMicrophone();
			try 
			{
				m_cThread.SetStop();
				m_cThread.join();
			} 
			catch (Exception e) 
			{
			}
		}
	}

	@Override
	public void onClick(final View v) 
	{
		switch (v.getId())
		{
		case R.id.imageButtonOnOff:
			if (m_cThread != null)
			{
				// Turns Bluetooth off before stopping, then join blocks until the loop ends and
				// audio is released.
				m_cThread.TurnOffBluetoothMicrophone();
				m_btnBTOnOff.setImageResource(R.drawable.microphone);
				try 
				{
					m_cThread.SetStop();
					m_cThread.join();
				} 
				catch (Exception e) 
				{
				}
				m_cThread = null;
				m_btnOnOff.setImageResource(R.drawable.megaphone_off);
			}
			else
			{
				m_cThread = new WorkThread();
				m_cThread.start();
				m_btnOnOff.setImageResource(R.drawable.ic_launcher);
				Toast.makeText(this, R.string.SpeakPhone, Toast.LENGTH_LONG).show();
			}
			break;
			
		case R.id.imageButtonBtOnOff:
			// With no thread running, the Bluetooth button only resets its icon.
			if (m_cThread != null)
			{
				if (m_cThread.IsBTMicrophoneOn())
				{
					m_cThread.TurnOffBluetoothMicrophone();
					m_btnBTOnOff.setImageResource(R.drawable.microphone);
					Toast.makeText(this, R.string.SpeakPhone, Toast.LENGTH_LONG).show();
				}
				else
				{
					m_cThread.TurnOnBluetoothMicrophone();
					m_btnBTOnOff.setImageResource(R.drawable.microphone_bt);
					Toast.makeText(this, R.string.SpeakBT, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				m_btnBTOnOff.setImageResource(R.drawable.microphone);
			}
			break;
		}
	}
}
