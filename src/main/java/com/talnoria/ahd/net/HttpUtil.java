/*
 * Static helpers with no shared state: turning a response stream into text with optional UTF-8 and
 * URL decoding, reading a whole file into bytes, and Base64-encoding bytes with a newline after
 * every 72 input bytes.
 */
package com.talnoria.ahd.net;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

public class HttpUtil {
	
	/**
	 * Reads 512-byte chunks with a 10 ms pause after each read; a read of 0 bytes adds a 50 ms
	 * wait and counts toward a limit of five such reads in total, after which the data gathered so
	 * far is kept, while -1 ends at once. A null stream yields the text "Input stream is null"
	 * instead of an exception.
	 */
	public static String readStream(InputStream is, boolean urlDecodeText) throws InterruptedException, IOException {
		StringBuilder sb = new StringBuilder();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int tries = 0;
		
		if(null != is){
		try {
		while (true) {
			byte[] bytes = new byte[512];
			int bytesRead = is.read(bytes, 0, bytes.length);
			if (bytesRead <= 0) {
				if (bytesRead < 0) {
					is.close();
					break;
				}
				Thread.sleep(50);
				if(++tries > 4){
					is.close();
					break;
				}
			}
			Thread.sleep(10);
			if(bytesRead > 0){
				buf.write(bytes, 0, bytesRead);
			}
		}
		} finally {
			is.close();
		}
		// With decoding on, the bytes are read as UTF-8 and then URL-decoded, so "a%20b+c" becomes
		// "a b c"; otherwise the platform default charset is used.
		if(urlDecodeText){
			sb.append(buf.toString("UTF-8"));
		}
		else{
			sb.append(buf.toString());
		}
		}
		else{
			return "Input stream is null";
		}
		return urlDecodeText?URLDecoder.decode(sb.toString(), "UTF-8"):sb.toString();
	}

	public static byte[] readFileBytes(String filename) throws FileNotFoundException, IOException{
		FileInputStream in = new FileInputStream(filename);
		byte[] response = new byte[in.available()];
		in.read(response);
		in.close();
		return response;
	}

	public static byte[] base64Encode(byte[] raw) {
		int i=0, col=0, byteCount = 0, lineBytes = 0;
		int lineLength = 72;
		byte tmpbyte = 0;

		byte[] encodeTable = new byte[64];
		byte[] chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

		for(i = 0; i < chars.length; i++){
			encodeTable[i]=chars[i];
		}

		int length = raw.length;
		// Four output bytes per started group of three input bytes, plus one per newline; 5 input
		// bytes give (7/3)*4 + 0 = 8 slots, filled as four characters, then three characters and
		// one '='.
		byte[] encoded = new byte[((length + 2) / 3 * 4) + (length / lineLength)];
		int last = 0 + length;

		i = 0;
		col = 0;
		byteCount = 0;

		while (i < last) {
			byte b = raw[i];

			switch (++byteCount) {
			case 1:
				// The mask after the shift drops the sign-extended bits of the signed byte; 0xFF
				// gives 63, the last table entry '/'.
				encoded[col++] = encodeTable[(b >> 2) & 0x3F];
				break;
			case 2:
				encoded[col++] = encodeTable[((tmpbyte << 4) & 0x30) | ((b >> 4) & 0x0F)];
				break;
			case 3:
				encoded[col++] = encodeTable[((tmpbyte << 2) & 0x3C) | ((b >> 6) & 0x03)];
				encoded[col++] = encodeTable[b & 0x3F];
				byteCount = 0;
				break;
			default:break;
			}
			// A line break follows every lineLength input bytes
			if (++lineBytes >= lineLength) {
				encoded[col++] = (byte)'\n';
				lineBytes = 0;
			}
			i++;
			tmpbyte = b;
		}

		// A byteCount of 1 or 2 means a partial group: its leftover bits become one more
		// character, followed by two or one '=' of padding.
		switch (byteCount) {
		case 1:
			encoded[col++] = encodeTable[(tmpbyte << 4) & 0x30];
			encoded[col++] = (byte)'=';
			encoded[col] = (byte)'=';
			break;
		case 2:
			encoded[col++] = encodeTable[(tmpbyte << 2) & 0x3C];
			encoded[col]   = (byte)'=';
			break;
		default:break;
		}

		return encoded;
	}
	
	public static String base64EncodeToString(byte[] raw){
		return new String(base64Encode(raw));
	}

}
