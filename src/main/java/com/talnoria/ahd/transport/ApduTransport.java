package com.talnoria.ahd.transport;

import java.io.IOException;
import java.io.InputStream;

/**
 * A transport that carries APDUs, with a helper that reads one APDU from a stream.
 */
public interface ApduTransport extends Transport {
    
    public static final class ApduReader{
    	
    	/**
    	 * Only a static helper; no instances can be made.
    	 */
    	private ApduReader() {};
    	
		public static byte[] readApdu(InputStream apduStream) throws IOException{
		
			int apduLength=0;
			byte[] apduFixedPart = new byte[4]; // the fixed part; its last 2 bytes hold the length of the variable part.
			byte[] apdu=null;
		
			// A single read may return fewer than four bytes; any count but 4, including -1 at end
			// of stream, throws.
			int bytesReadLength = apduStream.read(apduFixedPart);
		
			if (bytesReadLength!=4) { // if there are less than 4 bytes then it is a problem!!!
				System.out.println("Apdu length is not 4 bytes!! It is "+bytesReadLength+" bytes");
				throw new IOException();
			}else{ // we have exactly 4 bytes - the last two bytes indicate the variable part length.
				// Length bytes 01 02 give 258, so the array holds 262 bytes.
				apduLength = ((apduFixedPart[2]&0xff)<<8)+(apduFixedPart[3]&0xff); // big endian length of the variable part
				apdu= new byte[apduFixedPart.length+apduLength]; // all zeros
				for (int i=0;i<apduFixedPart.length;i++)
					apdu[i] = apduFixedPart[i]; // copy these bytes to the larger array
			}
		
			if (apduLength==0){ // if length == 0, we can't read any more - end of packet!
				// report that 4 bytes were read and discard whatever else is available
				int moreBytes = apduStream.available();
				System.out.println("Apdu length is 4 bytes!!  Reading the remaining "+moreBytes+" bytes and sending APDU");
				for (;moreBytes>0;moreBytes--){
					apduStream.read();
				}
				return apdu;
			}
		
			// otherwise keep reading until the whole variable part is in, in at most 10 attempts
		
			int bytesRead = 0;
			int totalRead = 0;
			int i=0;
			// The count asked for is the remaining length, which shrinks each pass; once it is
			// zero, read returns 0 and the loop ends.
			while (i++<10&&(bytesRead = apduStream.read(apdu, apduFixedPart.length+totalRead, apduLength))>0){
				apduLength=apduLength-bytesRead; // update the total number of remaining bytes to read.
				totalRead=totalRead+bytesRead;
			}
			
			// That final zero-length read also bumps i, so at most eight data reads can still
			// succeed.
			if (i<10&&apduLength<=0) // if total remaining is bigger than 0 then there is a problem!!!
				return apdu;
			else{
				System.out.println("ERROR!! Read did not complete or read APDU was inconsistent with the TCP transport protocol.");
				throw new IOException();
			}
		
		}
    }

	}
