/*
 * Holds fixed outgoing command frames as byte arrays, decoded from hex strings once when the class
 * is loaded, plus five PatternTokens templates that each leave one empty {} placeholder. Callers
 * reach the frames only through the getters, each of which returns a fresh copy.
 */
package com.d.a.b.pedometer;

import com.velraria.ble.parsing.PatternTokens;
import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

import java.util.Arrays;

public class PedometerCommands {
    private static final PatternTokens profileQuery = new PatternTokens("AA 50 F0 00 09 02 01 02 02 {} 55");
    private static final PatternTokens targetQuery = new PatternTokens("AA 50 F0 00 0D 02 01 04 01 {} 55");
    private static final PatternTokens timeQuery = new PatternTokens("AA 50 F0 00 0B 02 01 01 01 {} 55");
    private static final PatternTokens beaconQuery = new PatternTokens("AA 50 F0 00 07 02 01 09 01 {} 55");
    private static final PatternTokens versionQuery = new PatternTokens("AA 50 F0 00 03 01 01 {} 55");
    
    private static final byte[] frameA;
    
    private static final byte[] frameB;
    
    private static final byte[] frameC;
    
    private static final byte[] frameD;
    
    private static final byte[] frameE;
    
    private static final byte[] frameF;
    
    private static final byte[] frameG;
    
    private static final byte[] frameH;
    
    private static final byte[] frameI;
    
    static {
        // Hex.decodeHex throws the checked DecoderException, which a field initializer cannot
        // catch, so the final arrays are assigned here; a malformed string makes class loading
        // fail with ExceptionInInitializerError wrapping the RuntimeException.
        try {
            frameA = Hex.decodeHex("AA50F1000301030155".toCharArray());
            frameB = Hex.decodeHex("AA50F100040201060155".toCharArray());
            frameC = Hex.decodeHex("AA50F100040200020255".toCharArray());
            frameD = Hex.decodeHex("AA50F100040200040155".toCharArray());
            frameE = Hex.decodeHex("AA50F100040200010155".toCharArray());
            frameF = Hex.decodeHex("AA50F1000301070155".toCharArray());
            frameG = Hex.decodeHex("AA50F100040200090155".toCharArray());
            frameH = Hex.decodeHex("AA50F0000301000055".toCharArray());
            frameI = Hex.decodeHex("AA50F0000301FFFF55".toCharArray());
        } catch (DecoderException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * A copy is returned so a caller can change or reuse the array without altering the shared
     * frame that every other caller gets.
     */
    public static byte[] getFrameB() {
        return Arrays.copyOf(frameB, frameB.length);
    }
    
    public static byte[] getFrameC() {
        return Arrays.copyOf(frameC, frameC.length);
    }
    
    public static byte[] getFrameD() {
        return Arrays.copyOf(frameD, frameD.length);
    }
    
    public static byte[] getFrameE() {
        return Arrays.copyOf(frameE, frameE.length);
    }
    
    public static byte[] getFrameF() {
        return Arrays.copyOf(frameF, frameF.length);
    }
}
