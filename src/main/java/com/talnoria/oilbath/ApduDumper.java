/*
 * Reads a stream of binary APDUs and turns each one into indented text lines. Each frame starts
 * with a two-byte type code and a two-byte length, and the known association and presentation
 * types are decoded into AsnTypes objects. start drives the loop. readApdu consumes one frame and
 * appends header lines to the lines list. dumpObject then walks the decoded object by reflection
 * over its public fields and any iterator method, using currentLevel for indentation. Only after
 * the stream ends or fails are the collected lines handed to the tree and to sink, with their
 * levels, in reading order.
 */
package com.talnoria.oilbath;

import com.talnoria.ahd.asn.AsnTypes;
import com.talnoria.ahd.mder.MderReader;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.LinkedList;

import pl.polidea.treeview.g;
import pl.polidea.treeview.j;

@Deprecated
public class ApduDumper implements Startable {
	
	/**
	 * Empty nested class; filterEnumFields searches its declared member classes for an enum whose
	 * name matches the dumped object's class.
	 */
	static private class Marker {};
	
	/**
	 * One output row: level is the indentation depth in the tree and text is its label.
	 */
	public class DumpLine {
		int level = 0;
		String text = "";
	}
	
	public enum ApduType {
	
				/**
				 * Each code is compared with the first two bytes of a frame read big-endian; ukwn,
				 * with code zero, is the fallback when none matches.
				 */
				aarq(0xe200, "Association Request"),
				aare(0xe300, "Association Response"),
				rlrq(0xe400, "Association Release Request"),
				rlre(0xe500, "Association Release Response"),
				abrt(0xe600, "Association Abort"),
				prst(0xe700, "Presentation APDU"),
				
				roer(0x0300, "Roer Error report"),
				rorj(0x0400, "Rorj problem report"),
				
				greq(0x0103, "GET request"),
				grsp(0x0203, "GET response"),
				srequ(0x0104, "Unconfirmed SET request"),
				sreq(0x0105, "Confirmed SET request"),
				srsp(0x0205, "SET response"),
				
				ukwn(0x0000, "Unknown");
	
				ApduType(int code, String description) {
					this.code = code;
					this.description = description;
				}
	
				int code;
				String description;
	};
	
	int currentLevel = 0;	// Indentation level row
	/**
	 * Byte count of the frame body being read; set from the length header and reset to zero once
	 * the body is in.
	 */
	int remaining = 0;
	FileInputStream input;
	g<Long> tree;
	TreeNodeAdapter sink;
	private LinkedList<DumpLine> lines;
	
	/**
	 * The stream is read in start and closed by start when reading ends.
	 */
	public ApduDumper(j<Long> source, TreeNodeAdapter sink, FileInputStream input) {
		this.input = input;
		this.tree = new g<Long>(source);
		tree.a();
		this.sink = sink;
	}
	
	/**
	 * Returns the name of a public field of the object's class whose static int value equals
	 * value. Instance fields and fields not readable as int throw, and the empty catch skips them,
	 * so only matching constants count.
	 */
	private String findIntConstantName(Object object, int value) {
	      for (java.lang.reflect.Field f : object.getClass().getFields()) {
	          try {
	        if (f.getInt(null) == value) {
	                return f.getName();
	        }
	          } catch (Exception e) {
	          }
	      }
	      return "Unknown";
	  }
	
	/**
	 * Same search as findIntConstantName but for long values; int constants can also match here
	 * because getLong widens them.
	 */
	private String findLongConstantName(Object object, long value) {
	      for (java.lang.reflect.Field f : object.getClass().getFields()) {
	          try {
	        if (f.getLong(null) == value) {
	                return f.getName();
	        }
	          } catch (Exception e) {
	          }
	      }
	      return "Unknown";
	  }
	
	/**
	 * Appends one line describing object under fieldName, then recurses one level deeper into its
	 * public non-static fields and iterated elements. A primitive or array field named bits, value
	 * or string supplies the line's text and is not recursed into; other fields only become
	 * children.
	 */
	private void dumpObject(Object object, String fieldName) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		int mask;
		boolean displayObject = false;
		DumpLine l = new DumpLine();
		l.text = fieldName + ": ";
		Field[] fields = object.getClass().getFields();
		
		// Try and filter any enum classes around
		fields = filterEnumFields(fields, object, fieldName);
		
		for (Field f : fields) {
			// Only plain numbers and byte strings take the named forms below; an object under
			// one of these names is dumped as a child.
			if (!f.getType().isPrimitive() && !f.getType().isArray()) continue;
			// The mask is read from the most significant bit first, so i counts down from bit 31.
			// A mask of 0x80000001 checks i = 0 (bit 31) and i = 31 (bit 0). Each set bit is
			// printed as the name of a public constant with exactly that value, or as BIT0 and
			// BIT31 when no such constant exists.
			if (f.getName().equals("bits")) {
				mask = (Integer) f.get(object);
				// A zero mask prints 0 instead of an empty flag list.
				if (mask == 0) {
					l.text += "0";
					displayObject = true;
					continue;
				}
				for (int i = 0; i < 32; i++) {
					int b = 1 << (31-i) & mask;
					if (b != 0) {
						String flag = findIntConstantName(object, b);
						if (flag.equals("Unknown")) {
							l.text +=  "BIT" + i + " ";
						} else {
							l.text += flag + " ";
						}
					}
				}
				displayObject = true;
			} else if (f.getName().equals("value")) {
				// Date and time parts are printed in hex rather than decimal.
				if (fieldName.equals("century") 
					|| fieldName.equals("year")
					|| fieldName.equals("month")
					|| fieldName.equals("day")
					|| fieldName.equals("hour")
					|| fieldName.equals("minute")
					|| fieldName.equals("second")
					|| fieldName.equals("sec_fractions")) {
					int v = (Integer) f.get(object);
					l.text += Integer.toHexString(v);
				} else {
					long v = 0;
					String flag;
					// The field is read as Integer first. A long-valued field makes that cast
					// throw and is then read as Long. Either way, a matching constant name
					// replaces the number.
					try {
						int iv = (Integer) f.get(object);
						v = iv;
						flag = findIntConstantName(object, iv);
					} catch (Exception e) {
						v = (Long) f.get(object);
						flag = findLongConstantName(object, v);
					}
				
					if (!flag.equals("Unknown")) {
						l.text +=  flag;
					} else {
						l.text += v;
					}
				}
				displayObject = true;
			} else if (f.getName().equals("string")) {
				// Byte strings are printed as hex with no separators.
				l.text += toHex((byte[]) f.get(object), 0);
				displayObject = true;
			} 
		}
		
		// If this is a MDER array dump out its contents
		if (object.getClass().isArray()) {
			// A byte array object replaces any text with its bytes as comma-separated hex.
			l.text = fieldName + ": " + toHex((byte[])object, 1);
			displayObject = true;
		}
		
		l.level = currentLevel;
		// The root call passes an empty name, so the decoded APDU itself gets no line and its
		// fields start at the level readApdu set. An object with nothing to show also gets no
		// line, and its children stay at the current level.
		boolean added = fieldName != "" && displayObject == true;
		if (added) {
			lines.add(l);
			currentLevel++;
		}
			
		// Recurse through all non-static fields
		for(Field f : object.getClass().getFields()) {
			// Skips exactly the fields already consumed into the line text above, so they are not
			// printed twice.
			if (!Modifier.isStatic(f.getModifiers()) && !((f.getName().equals("value") || 
					f.getName().equals("bits") || f.getName().equals("string")) && (f.getType().isPrimitive() || f.getType().isArray()))) dumpObject(f.get(object), f.getName());
		}
		
		// Iterate through collection objects
		for(Method m : object.getClass().getMethods()) {
			// Any public method named iterator is treated as yielding child elements, each
			// labelled with its class's simple name.
			if (m.getName().equals("iterator")) {
				Iterator i = (Iterator)m.invoke(object, (Object[]) null);
            	while (i.hasNext()) {
            		Object next = i.next();
                	dumpObject(next, next.getClass().getSimpleName());
            	}
			}
		}
		// Restores the level raised above so that siblings are indented alike.
		if (added) currentLevel--;
	}
	
	/**
	 * When a nested class of Marker matches the object's class name (ignoring case), the fields
	 * are rearranged into the order of its enum constants. Each slot holds the field whose name
	 * matches that constant, ignoring case. Otherwise the array is returned unchanged.
	 */
	private Field[] filterEnumFields(Field[] fields, Object object, String fieldName) {
		Class enumClass = null;
		Class[] declaredClasses = new Marker().getClass().getDeclaredClasses();
		for (Class c : declaredClasses) {
			if (c.getSimpleName().equalsIgnoreCase(object.getClass().getSimpleName())) {
				enumClass = c;
			}
		}
		if (enumClass != null) {
			int index = 0;
			Field temp[] = new Field[fields.length];
			for (Object o : enumClass.getEnumConstants()) {
				for (Field f : fields) {
					if (f.getName().equalsIgnoreCase(o.toString())) {
						temp[index] = f;
					}
				}
				index++;
			}
			fields = temp;
		}
		return fields;
	}
	
	private int readApdu() throws IOException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		// Reads the type big-endian. End of stream on the first byte gives -1 * 0x100 plus at most
		// 255, which is always negative, so the loop in start ends.
		int code = input.read() * 0x100 + input.read();
		if (code < 0) {
				return -1;
		}
		ApduType type = null;
		for (ApduType t : ApduType.values()) {
			if (t.code == code) {
				type = t;
			}
		}
		if (type == null) {
			type = ApduType.ukwn;
		}
		
		// The description line sits at level 0; every other line of this APDU is at level 1 or
		// deeper.
		DumpLine l = new DumpLine();
		l.text = type.description;
		l.level = 0;
		lines.add(l);
		
		// Read the length of the APDU in bytes
		int length = input.read() * 0x100 + input.read();
		if (length < 0) {
			return -1;
		}
		
		// Add the length as the first child to the TreeView
		
		l = new DumpLine();
		l.text= "APDU Length: " + length;
		l.level = 1;
		lines.add(l);
		remaining = length;
		
		// Read the APDU
		currentLevel = 1;
		
		// read may return fewer bytes than asked, so this loops until the whole body is in; end of
		// stream partway through returns -1.
		byte[] data = new byte[remaining];
        int off = 0;
        while (off < remaining) {
        	int n = input.read(data, off, remaining - off);
        	if (n < 0) {
        		return -1;
        	}
        	off += n;
        }
        
        remaining = 0;
        
        Object o = null;
        
		// Only the six association and presentation codes are decoded; other types, including
		// unknown ones, show just their description and length lines.
		switch (type.code) {
				case 0xe700:
					o = new AsnTypes.OptionWrap(new MderReader(data));
	    			break;
				case 0xe200:
				    o = new AsnTypes.IndexedPair(new MderReader(data));
					break;
				case 0xe300:
					o = new AsnTypes.PairSeq(new MderReader(data));
					break;
				case 0xe400:
					o = new AsnTypes.FirstCodeWrap(new MderReader(data));
	    			break;
				case 0xe500:
					o = new AsnTypes.SecondCodeWrap(new MderReader(data));
					break;
				case 0xe600:
					o = new AsnTypes.SingleRef(new MderReader(data));
					break;			
		}
			
		if (o != null) dumpObject(o, "");
		// Zero tells start to read the next frame.
		return 0;
	}
	
	/**
	 * Formats a byte array as an upper-case hex string
	 * 
	 * @param array of bytes to output
	 * @param separator 0 = Empty string; 1 = Comma-space
	 * 
	 * @return Formatted hex string
	 */
	
	public String toHex(byte[] array, int separator) {
		String rstring = "";
		
		for (int i = 0; i < array.length; i++) {
			if (i != 0 && separator == 1) {
				rstring += ", ";
			}
			// Bytes 0 to 15 get a leading zero. Negative bytes need none, because masking with
			// 0xFF makes them 0x80 to 0xFF. Example: {0x0A, (byte)0xFF} with separator 1 gives
			// "0A, FF".
			if (array[i] < 0x10 && array[i] >= 0) {
				rstring += "0";		
			}
			rstring += Integer.toHexString(array[i] & 0xFF);
		}
		return rstring.toUpperCase();
		
	}
	
	@Override
	public void start() {
		// The lines are rebuilt on each call and pushed to the tree only after reading stops.
		lines = new LinkedList<DumpLine>();
		tree.a();
		// Any caught exception stops reading but keeps the lines collected so far, which are still
		// shown below; the stream is closed in every case.
		try {
			while (readApdu() == 0) ;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} finally {
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Line i becomes tree entry i at its level and gets its text as the label of the same
		// index.
		for (int i = 0; i < lines.size(); i++) {
			tree.a((long)i, lines.get(i).level);
			sink.setLabel(i, lines.get(i).text);
		}
		sink.c(21);
	}
}
