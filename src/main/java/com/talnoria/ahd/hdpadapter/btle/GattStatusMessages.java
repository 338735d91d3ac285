/*
 * Turns a numeric status from the Bluetooth LE callbacks into log text that includes the number.
 * One static switch covers known codes and falls back to a generic message for any other, so the
 * result is never null.
 */
package com.talnoria.ahd.hdpadapter.btle;

import android.annotation.TargetApi;

/**
 * Human readable messages for the Bluetooth GATT status codes
 */
public class GattStatusMessages {
  
   /**
    * Get a human readable version of the status code numbers returned
    * by the Bluetooth LE callbacks.
    * @param code
    * @return the message for the code
    */
   @TargetApi(18)
   public static String getStatusMessage(int code) {
      // Each message ends with the code in parentheses, written in hex, decimal or both depending
      // on the case.
      String codeString = null;
      switch(code)
      {
      // Cases 0x00 through 0x11 are consecutive. 0x12 has no case, so it falls to the default.
      case 0x00: 
         codeString = "Gatt Success (0)"; break;
      case 0x01:
         codeString = "Gatt invalid handle ( 0x01)"; break;
      case 0x02:
         codeString = "Gatt read not permitted (2)"; break;
      case 0x03:
         codeString = "Gatt write not permitted (3)"; break;
      case 0x04:
         codeString = "Gatt invalid PDU ( 0x04)"; break;
      case 0x05:
         codeString = "Gatt insufficient authentication (5)"; break;
      case 0x06:
         codeString = "Gatt request not supported (6)"; break;
      case 0x07: 
         codeString = "Gatt invalid offset (7)"; break;
      case 0x08:
         codeString = "Gatt insufficient authorization ( 0x08)"; break;
      case 0x09:
         codeString = "Gatt preparation queue full ( 0x09)"; break;
      case 0x0A:
         codeString = "Gatt not found ( 0x0A)"; break;
      case 0x0B:
         codeString = "Gatt attribute is not long ( 0x0B)"; break;
      case 0x0C:
         codeString = "Gatt insufficent key size ( 0x0C)"; break;
      case 0x0D:
         codeString = "Gatt invalid attribute length (13)"; break;
      case 0x0E:
         codeString = "Gatt error unlikely [What does that mean??] ( 0x0E)"; break;
      case 0x0F:
         codeString = "Gatt insufficient encryption (15)"; break;
      case 0x10:
         codeString = "Gatt unsupported Group type ( 0x10)"; break;
      case 0x11: 
         codeString = "Gatt insufficient Resources (0x11)"; break;
      // 0x13, 0x16, 0x18 and 0x3D name failures or refusals of the connection or pairing, not
      // attribute errors.
      case 0x13:
         codeString = "User on remote device terminated connection (0x13)"; break;
      case 0x16:         
         codeString = "Invalid HCI command (0x16)"; break;
      case 0x18:
         codeString = "Pairing not allowed (0x18)"; break; 
      case 0x3D:
         codeString = "Connection Terminated due to MIC (Message Integrity Check) Failure (0x3D)"; break; 
      // 0x80 through 0x8F are consecutive again; their texts give both the hex and the decimal
      // value.
      case 0x80:
         codeString = "No Gatt Resources (0x80, 128)"; break;
      case 0x81:
         codeString = "Gatt internal error (0x81, 129)"; break;
      case 0x82:
         codeString = "Gatt wrong state (0x82, 130 )"; break;
      case 0x83:
         codeString = "Gatt database full (0x83, 131)"; break;
      case 0x84:
         codeString = "Gatt busy (0x84, 132)"; break;
      case 0x85:
         codeString = "Gatt error [Thanks Android for the most useless error message!] (0x85, 133)"; break;
      case 0x86:
         codeString = "Gatt command started (0x86, 134)"; break;
      case 0x87:
         codeString = "Gatt illegal parameter (0x87)"; break;
      case 0x88:
         codeString = "Gatt pending (0x88, 136)"; break;
      case 0x89:
         codeString = "Gatt authentication failure (0x89, 137)"; break;
      case 0x8A:
         codeString = "Gatt more [what is this mean?] (0x8A, 138)"; break;
      case 0x8B:
         codeString = "Gatt invalid configuration (0x8B, 139)"; break;
      case 0x8C:
         codeString = "Gatt service started (0x8C, 140)"; break;
      case 0x8D:
         codeString = "Gatt encrypted no MITM (0x8D, 141)"; break;
      case 0x8E:
         codeString = "Gatt not encrypted (0x8E, 142)"; break;
      case 0x8F:
         codeString = "Gatt congested (0x8F, 143)"; break;
      case 0xFD:
         codeString = "Client Characteristic Configuration Descriptor Improperly Configured (0xFD, 253)"; break;
      case 0xFE:
         codeString = "Procedure Already in progress (0xFE, 254)"; break;
      case 0xFF:
         codeString = "Attribute value out of range (0xFF, 255)"; break;
      // 0x0101 is 257, above one byte, so it cannot collide with the single-byte cases.
      case 0x0101: 
         codeString = "Gatt failure (257)"; break;
      // Example: 18 (0x12) has no case and gives "Unknown code (18)". Negative codes also land
      // here.
      default:
         codeString = "Unknown code ("+code+")"; break;
      }

      return codeString;
   }
}
