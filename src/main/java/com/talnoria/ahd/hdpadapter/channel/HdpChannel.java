package com.talnoria.ahd.hdpadapter.channel;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHealth;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.talnoria.ahd.transport.Grade;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class HdpChannel {
	
	/**
	 * Instantiates a new mOXP channel.
	 *
	 * @param healthProfile the Bluetooth health profile
	 */
	public HdpChannel(BluetoothHealth healthProfile)
	{
		super();
		
		this.healthProfile = healthProfile;
	}

	/**
	 * Thread that reads APDUs from the channel's file descriptor and forwards them to the listener.
	 */
	private class ReadThread extends Thread
	{
		private volatile Thread runner = null;
		private ParcelFileDescriptor descriptor;
		
		public ReadThread(ParcelFileDescriptor descriptor) {
			super();
			this.descriptor = descriptor;

			runner = this;
		}
		

		private int waitForBytes(int minimumNumberOfBytes,FileInputStream input){
			int bytesAvailable=0;

			try{
				while(runner==this){
					bytesAvailable=input.available();
					if(bytesAvailable>=minimumNumberOfBytes){
						Log.i(TAG, "Bytes available: "+bytesAvailable);
						break;
					}
					else{
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							break;
						}
					}
				}
			}catch(IOException e){
				Log.e(TAG, "Waiting for bytes on the stream threw an IOException with message "+e.getMessage());
			}

			return bytesAvailable;
		}
		
		
		
		/**
		 * Should be called when Android version >= 4.2
		 */
		private void readApdusStreaming(FileInputStream input){
			int bytesAvailable=0;
			byte[] rxApdu=null;
			
			while(runner==this){
				try{
					//The thread may have been stopped since the loop check
					if (runner==null){
						readThread=null;
						break;
					}
					Log.i(TAG, "Waiting for APDU");
					int firstByte=input.read();
					//If not End of File kept going
					if (firstByte!=-1){
						bytesAvailable=input.available()+1;
						rxApdu=new byte[bytesAvailable];
						rxApdu[0]=(byte)(firstByte&0xFF);
						int bytesRead = input.read(rxApdu, 1, bytesAvailable-1);
						Log.i(TAG, "Bytes available "+bytesAvailable+" Bytes actually read "+bytesRead+" Dispatching APDU to mOXP stack");
						//dispatch to mOXP stack
						listener.forwardData(rxApdu,Grade.mediumBest);
					}//end if not end of file
					else{
						descriptor.close();
						break;
					}
				}catch (IOException ioe){
					Log.e(TAG, "Reading the Apdu generated an IOException with message "+ioe.getMessage());
					break;
				}

			}//end while - main loop for creating apdu's
			
		}
		
		private boolean isKnownApdu(byte[] bytes){
			int tempType=((bytes[0]&0xFF)<<8)+(bytes[1]&0xFF);

			return ((bytes[1]==(byte)0)&&(tempType>=0xE200)&&(tempType<=0xE700));

		}//end isKnownApdu method

		/**
		 * Should be called when Android version < 4.2
		 * @param input the stream to read the APDUs from
		 */
		private void readApdusLegacy(FileInputStream input){
			int bytesAvailable=0;
			int bytesRead=0;
			int apduLengthFromProtocol=0;

			byte[] rxApdu=null;
			byte[] fullApdu=null;
			while(runner==this){
				try{
					//Wait for at least four bytes to be read by the input
					bytesAvailable=waitForBytes(4,input);
					if (runner==null){
						//Stopped while waiting for bytes
						readThread = null;
						descriptor.close();
						return;
					}
					//Read the first bytes that keep a record of the length later
					//Get the data if apdu is bigger than min length
					if(bytesAvailable<1024){
						bytesAvailable=1024;
					}
					rxApdu = new byte[bytesAvailable];
					bytesRead = input.read(rxApdu);
					//Get the bytes from the data to find the length
					apduLengthFromProtocol=((rxApdu[2]&0xFF)<<8)+(rxApdu[3]&0xFF)+4;
					int byteCountToRead;
					if (apduLengthFromProtocol<=bytesRead){
						//APDU is ok (either equal or more bytes received than expected)
						Log.i(TAG, "Apdu received: Protocol length field indicates APDU is "+apduLengthFromProtocol+
								" bytes. HDP stream gave "+bytesRead+" bytes.");

						if(apduLengthFromProtocol<bytesRead){
							Log.i(TAG,"Received more bytes than indicated by protocol length field. Checking for possible errors");
							if (!isKnownApdu(rxApdu)){//if the apdu is unknown
								byteCountToRead = bytesRead;//take all bytes
								Log.e(TAG, "Apdu received is unknown. Sending all bytes to the oxp stack.");
							}else{
								byteCountToRead = apduLengthFromProtocol;
								Log.i(TAG,"Apdu received is valid type; length field maybe wrong or the extra bytes are part of another Apdu.");
							}
						}
						else{
							//assume everything is perfect
							byteCountToRead = apduLengthFromProtocol;
						}

						//Read out exactly the correct number of bytes
						fullApdu = new byte[byteCountToRead];
						System.arraycopy(rxApdu, 0, fullApdu, 0, byteCountToRead);
						listener.forwardData(fullApdu,Grade.mediumBest);
					}//end if at least apdu's
					else{
						fullApdu = null;
						byteCountToRead = apduLengthFromProtocol;
					}
					if(byteCountToRead!=bytesRead){
						Log.i(TAG, "Apdu (bytes) received has some kind of issue.");
						//message is not ok (not equal number of bytes received than expected)
						//Try to read more to get a good apdu
						int previous_bytes_rx;
						int remaining_apdu_to_rx;
						if(apduLengthFromProtocol<bytesRead){
							//Too many bytes read
							//Extract the info from the left over bytes

							int extra_bytes_read = (bytesRead-apduLengthFromProtocol);
							Log.i(TAG,"Creating the start of the next Apdu with the "+extra_bytes_read+" extra bytes.");
							byte[] extra_bytes;
							if(extra_bytes_read <=4){
								//Not complete apdu
								Log.i(TAG, "Waiting to read enough bytes to get the length and type of this Apdu");
								extra_bytes = new byte[4];
								//Fill the extra header information into the array
								for (int i = 0; i < extra_bytes_read; i++) {
									extra_bytes[i]=rxApdu[i+apduLengthFromProtocol];
								}
								//Add extra bytes to make it into an apdu type data
								for(;extra_bytes_read<2;extra_bytes_read++){//min 2 needed to check the type
									int next_byte=input.read();
									if(next_byte==-1){
										//end of stream;
										descriptor.close();
										return;
									}
									extra_bytes[extra_bytes_read]=(byte)(next_byte&0xFF);
								}
								if (!isKnownApdu(extra_bytes)){
									Log.e(TAG, "Apdu contained in the extra bytes received is unknown. Previous APDU may have had a bad length. Sending all bytes to the oxp stack.");
									//send the bytes that were unknown down the stack to be dealt with - possible error message
									listener.forwardData(extra_bytes,Grade.mediumBest);
									continue;
								}
								//still a known apdu - read in the rest of the header
								for(;extra_bytes_read<4;extra_bytes_read++){
									int next_byte=input.read();
									if(next_byte==-1){
										//end of stream;
										descriptor.close();
										return;
									}
									extra_bytes[extra_bytes_read]=(byte)(next_byte&0xFF);
								}
							}//end if extra bytes_read <=4
							else{
								//Got the field containing the length and type after the original apdu length
								extra_bytes = new byte[extra_bytes_read];
								// Fill the extra header information into the array
								for (int i = 0; i < extra_bytes_read;i++){
									extra_bytes[i]=rxApdu[i+apduLengthFromProtocol];
								}
								
								if (!isKnownApdu(extra_bytes)){
									Log.e(TAG, "Apdu contained in the extra bytes received is unknown. Previous APDU may have had a bad length. Sending all bytes to the oxp stack.");
									//send the bytes that were unknown down the stack to be dealt with - possible error message
									listener.forwardData(extra_bytes,Grade.mediumBest);
									continue;
								}//end if known apdu
							}//end else
							//all okay - extract the length
							int extra_length_from_protocol=((extra_bytes[2]&0xFF)<<8)+(extra_bytes[3]&0xFF)+4;
							//Load in first bit of apdu regardless of how long it is
							fullApdu = new byte[Math.max(extra_length_from_protocol, extra_bytes_read)];
							for(int i=0;i<extra_bytes_read;i++){
								fullApdu[i]=extra_bytes[i];
							}
							Log.i(TAG, "Loaded in the start of the next apdu. This apdu is "+extra_length_from_protocol+" bytes long.");
							//start loading in the rest of the apdu from the rest of the bytes
							previous_bytes_rx = extra_bytes_read;
							remaining_apdu_to_rx = extra_length_from_protocol-previous_bytes_rx;
						}//end if too many bytes were read in
						else if (apduLengthFromProtocol>bytesRead){
							//Not enough bytes were read in: keep those and read in the rest
							Log.i(TAG, "Only received "+bytesRead+" of and apdu that is "+apduLengthFromProtocol+" bytes long. Loading those bytes into the Apdu.");
							fullApdu = new byte[apduLengthFromProtocol];
							for(int i=0;i<bytesRead;i++){
								fullApdu[i]=rxApdu[i];
							}
							previous_bytes_rx = bytesRead;
							remaining_apdu_to_rx = apduLengthFromProtocol-bytesRead;
							if (!isKnownApdu(fullApdu)){
								Log.e(TAG, "Apdu received is unknown. Sending all bytes to the oxp stack.");
								listener.forwardData(fullApdu,Grade.mediumBest);
								continue;
							}
						}//end else if not enough bytes were received
						else{
							//None of the above: nothing left to read
							remaining_apdu_to_rx = 0;
							previous_bytes_rx = 0;
						}//end else
						//Load in the remaining bytes to get the total apdu
						Log.i(TAG, "Reading in "+remaining_apdu_to_rx+" bytes one by one to complete the Apdu.");
						for(int i=0;i<remaining_apdu_to_rx;i++){
							int next_byte=input.read();
							if(next_byte==-1){
								//end of stream;
								descriptor.close();
								return;
							}
							fullApdu[previous_bytes_rx+i]=(byte)(next_byte&0xFF);
						}
						Log.i(TAG, "Finally sending the completed Apdu!");
						listener.forwardData(fullApdu,Grade.mediumBest);
					}//end if the apdu had a problem
				}catch (IOException ioe){
					Log.e(TAG, "Reading the Apdu generated an IOException with message "+ioe.getMessage());
					break;
				}
				
			}//end while runner==this main loop
			readThread = null;
			Log.i(TAG, "Read thread terminated.");
		}//end readApdusLegacy method
		
		
		/**
		 * Asks the thread to stop reading.
		 */
		public void requestStop(){
			runner=null;
		}
		
		@Override
		public void run(){
			FileInputStream input = new FileInputStream(descriptor.getFileDescriptor());

			//If android version 4.2 or higher
			if (Build.VERSION.SDK_INT >= 17){
				//Do streaming apdu
				readApdusStreaming(input);
			}else{
				//Do legacy apdu reading
				readApdusLegacy(input);
			}
			

		}//end run method
	}//end ReadThread class

	private static final String TAG = HdpChannel.class.getName();

	
	/** The listener. */
	private HealthNexus listener=null;
	
	/** The health profile. */
	private BluetoothHealth healthProfile=null;
	
	/** The file descriptor */
	private ParcelFileDescriptor descriptor;
	
	private ReadThread readThread=null;
	
	/**
	 * Stops this channel.
	 *
	 * @throws InterruptedException if interrupted while waiting for the read thread
	 */
	public void stop() throws InterruptedException
	{
		ReadThread thread = readThread;
		if (thread != null)
		{
			Log.i(TAG, "Stopping read thread.");
			
			thread.requestStop();
			try {
				descriptor.close();
			} catch (IOException e) {
				Log.e(TAG, "Closing the descriptor threw an IOException with message "+e.getMessage());
			}

			Log.i(TAG, "Waiting for thread to finish.");
			thread.join();
			
			Log.i(TAG, "Thread done.");
			
			readThread = null;
		}
	}

	/**
	 * Sends an APDU over Bluetooth.
	 *
	 * @throws IOException if writing the APDU fails
	 */
	public void sendApdu(BluetoothDevice device, int channelId, byte[] apdu) throws IOException
	{
		Log.i(TAG, "Sending an APDU of length " + apdu.length + " bytes.");
		if (healthProfile.getConnectionState(device) == BluetoothHealth.STATE_CONNECTED)
		{			
			FileOutputStream output = new FileOutputStream(descriptor.getFileDescriptor());
			output.write(apdu);
			output.close();
		}
		else
		{
			Log.i(TAG, "Device has disconnected: Not sending APDU.");
		}
	}
	
	public void open(BluetoothDevice device, ParcelFileDescriptor file,HealthNexus channelListener){
		listener=channelListener;
		this.descriptor=file;
		readThread = new ReadThread(descriptor);
		readThread.start();
	}
	
	
}
